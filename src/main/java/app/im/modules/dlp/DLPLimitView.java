package app.im.modules.dlp;

import java.util.List;

import ak.im.module.User;

/**
 * The screen of the users a file is limited to, as its presenter sees it.
 */
public interface DLPLimitView {
    void refreshSelectedUser(List<User> users);

    void handleConfigModeFullAccess();

    void handleConfigModeLimitUser();

    void handleShowModeFullAccess();

    void handleShowModeLimitUser();
}
