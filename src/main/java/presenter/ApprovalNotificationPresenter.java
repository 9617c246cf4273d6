package presenter;

/**
 * Loads the approval notifications page by page and clears their unread mark.
 */
public interface ApprovalNotificationPresenter {
    void loadApprovals();

    void loadNextPage();

    void clearUnread();

    void destroy();
}
