package presenter;

import com.alibaba.fastjson.JSONArray;

/**
 * Saves the user's labels.
 */
public interface UserLabelPresenter {
    void updateLabel(JSONArray labels);
}
