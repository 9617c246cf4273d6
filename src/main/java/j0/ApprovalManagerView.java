package j0;

/**
 * A paged screen whose content depends on a type chosen by its caller.
 */
public interface ApprovalManagerView {
    void switchView(String type);

    void showToastMessage(String content);
}
