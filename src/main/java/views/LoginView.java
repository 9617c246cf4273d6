/*
 * Declares the dialogs a login flow shows: a result with its code, one with the exception's
 * details, and an upgrade hint.
 */
package views;

import ak.smack.AKLoginException;

/**
 * A screen that shows login results.
 */
public interface LoginView {
    void showLoginResultDialog(String loginResult, int code);

    void dismissLoginResultDialog();

    void showLoginResultDialogHasDetailErrorInfo(AKLoginException loginException, int connectionLevel);

    void showUpgradeHintDialog(String version);
}
