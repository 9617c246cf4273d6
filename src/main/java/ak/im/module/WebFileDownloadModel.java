package ak.im.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A file downloaded from a web page, and its download state.
 */
public class WebFileDownloadModel {
    public String key;
    public String name;
    /** 0 unread, 1 read. */
    public int readStatus;
    public String mimeType;
    public long totalBytes;
    public String url;
    public long startTime;
    public int downloadStatus;
    public String localPath;

    /** Fills what the fixed columns do not hold, the local path, from the JSON kept beside them. */
    public static void loadModel(WebFileDownloadModel model, String other) {
        if (model == null || other == null || other.isEmpty()) {
            return;
        }
        JSONObject o = JSON.parseObject(other);
        if (o != null && o.containsKey("localPath")) {
            model.localPath = o.getString("localPath");
        }
    }
}
