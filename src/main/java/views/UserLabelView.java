package views;

import ak.im.ui.activity.IBaseActivity;

/**
 * A screen that edits the user's labels, told how saving them went.
 */
public interface UserLabelView {
    IBaseActivity getIBase();

    void handleUpdateSuccess();

    void handleUpdateFailed(Throwable t);
}
