package ak.im.module;

/**
 * The server's answer to an image check or a group avatar update.
 */
public class CheckImgResult {
    public String status;
    private int code;
    private String message;
    private int return_code;
    private long mGroupVersionCode;
    private long mListVersionCode;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getReturn_code() {
        return return_code;
    }

    public long getmGroupVersionCode() {
        return mGroupVersionCode;
    }

    public long getmListVersionCode() {
        return mListVersionCode;
    }
}
