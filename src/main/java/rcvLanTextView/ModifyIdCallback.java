package rcvLanTextView;

/**
 * The outcome of changing an account's or a group's id.
 */
public interface ModifyIdCallback {
    void fail(int result, String msg);

    void success();
}
