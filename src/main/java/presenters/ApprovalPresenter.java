package presenters;

/**
 * Sends the user's decision on an approval: agree, reject or hand it on.
 */
public interface ApprovalPresenter {
    /** Whether the reason is longer than the server takes. */
    boolean checkReasonOverflow();

    void postOprator();

    void destory();
}
