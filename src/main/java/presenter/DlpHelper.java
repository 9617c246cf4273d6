package presenter;

import com.alibaba.fastjson.JSONArray;

/**
 * Saves the user's labels.
 */
public interface DlpHelper {
    void updateLabel(JSONArray labels);
}
