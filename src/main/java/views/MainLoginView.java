package views;

import ak.smack.AKLoginException;

/**
 * The main screen as the login flow reaches it: login results, verification and binding dialogs.
 */
public interface MainLoginView extends LoginView {
    void showToast(String str);

    void showVerifyDialog(String msg, boolean showError, String dir);

    void showReportView(AKLoginException e);

    void showBindDialog(String alertMsg);

    boolean isLoginSuccessViewVisible();
}
