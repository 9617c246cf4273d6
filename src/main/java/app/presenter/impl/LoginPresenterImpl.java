/*
 * Turns login outcomes into UI actions on a LoginView. checkLoginStatusAndHintIfNecessary reads
 * the stored login code from XMPPConnectionManager and shows the conflict hint for 901.
 * handleLoginResult switches on an EnvironmentResult code to pick one of four actions: a result
 * dialog, an upgrade hint, a detailed error dialog, or starting UserConflictActivity. destroy
 * dismisses the result dialog.
 */
package app.presenter.impl;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.smack.AKLoginException;
import ak.smack.EnvironmentResult;
import presenters.LoginPresenter;
import views.LoginView;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class LoginPresenterImpl extends BasePresenterImpl implements LoginPresenter {


    private LoginView view;
    private String tag = "ILoginPresenterImpl";

    public LoginPresenterImpl(LoginView loginView) {
        this.view = loginView;
    }

    @Override
    public void checkLoginStatusAndHintIfNecessary() {
        // 901 is the code that handleLoginResult routes to UserConflictActivity; here only a
        // dialog is shown. It falls back to a default text when the connection holder has no hint.
        int code = XMPPConnectionManager.getLoginCode();
        if (code == 901) {
            String hint = XMPPConnectionManager.ConnectionHolder.getInstance().getConflictHint();
            if (TextUtils.isEmpty(hint)) {
                hint = StringUtils.getStrByResId(R.string.your_account_is_logged_in_other_device);
            }
            view.showLoginResultDialog(hint, code);
        }
    }

    @Override
    public void destroy() {
        view.dismissLoginResultDialog();
    }

    /**
     * Always returns true, since back is never reassigned. Codes that match no branch show
     * nothing, and neither does 401 with an empty description.
     */
    @Override
    public boolean handleLoginResult(EnvironmentResult result) {
        boolean back = true;
        int code = result.code;
        String des = result.description;
        AKLoginException ak = result.exception;
        Log.i(tag, "handleLoginResult code:" + code
                + ",des:" + des
                + ",ak:" + (ak == null ? "null" : ak.toString()));


        // 403 and 12 fall back to fixed strings when the description is empty, while 902, 900 and
        // 903 pass the description as given.
        if (403 == code) {
            if (!TextUtils.isEmpty(des)) {
                view.showLoginResultDialog(des, code);
            } else {
                view.showLoginResultDialog(StringUtils.getStrByResId(R.string.account_lock), code);
            }


        } else if (12 == code) {
            if (!TextUtils.isEmpty(des)) {
                view.showUpgradeHintDialog(des);
            } else {
                view.showUpgradeHintDialog(StringUtils.getStrByResId(R.string.app_too_old));
            }

        } else if (902 == code) {
            view.showLoginResultDialog(des, code);

        } else if (900 == code) {
            view.showLoginResultDialog(des, code);
        } else if (903 == code) {
            view.showLoginResultDialog(des, code);
        } else if (904 == code) {
            if (TextUtils.isEmpty(des)) {
                des = StringUtils.getStrByResId(R.string.deleted_user);
            }
            view.showLoginResultDialog(des, code);
        } else if (901 == code) {
            // The view is cast to Context to name the component, so the LoginView must be a
            // Context. The activity is started through ContextBroadcaster with the new-task and
            // single-top flags, and receives the code and description as extras.
            Intent intent = new Intent();
            intent.setClass((Context) view, UserConflictActivity.class);
            intent.putExtra("reason", 901);
            intent.putExtra("description", des);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ContextBroadcaster.get().startActivity(intent);
        } else if (31 == code
                || 32 == code
                || ((64 <= code)
                && (67 >= code))) {
            view.showLoginResultDialog(des, code);
        } else if (401 == code) {
            if (!TextUtils.isEmpty(des)) {
                view.showLoginResultDialog(des, code);
            }

        } else if (4 == code
                || 8 == code) {
            // Codes 4 and 8 pass the login exception to the view instead of the description; ak
            // may be null, as the log line above allows.
            view.showLoginResultDialogHasDetailErrorInfo(ak, code);
        } else if (65538 == code) {
            view.showLoginResultDialog(des, code);
        } else if (441 == code
                |814 ==code
                |815 ==code
                |816 ==code
                |EnvironmentResult.isLoginNeedMainDev(code)
                |1001 ==code
                |28 ==code
                |1004 ==code
                |EnvironmentResult.isDeactivateAccountWithRecovery(code)
                |EnvironmentResult.isLoginConflictNew(code)){
            view.showLoginResultDialog(des, code);
        }

        return back;
    }



}
