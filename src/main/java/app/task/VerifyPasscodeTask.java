/*
 * doInBackground stores the passcode in a field and asks the server only to verify it, returning
 * one of three int codes. onPostExecute, on the main thread, reads both that code and the field. A
 * passed check hands the passcode and the callback to the unbind dialog. Any other result ends
 * here with a toast and onResult(false).
 */
package app.task;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import android.app.Activity;
import android.widget.Toast;

import com.asim.protobuf.Garderex;

import callback.UnbindResultListener;

/**
 * Checks the account's passcode (exec's argument) with the server and, when it is right, asks
 * whether to unbind the key; the callback hears whether the key was unbound.
 */
public class VerifyPasscodeTask extends BaseAsyncTask {
    /**
     * Result codes from doInBackground to onPostExecute: the server returned code 0, the server
     * returned a nonzero code, or the call threw.
     */
    private static final int PASSED = 0;
    private static final int WRONG = 1;
    private static final int NO_NETWORK = 2;

    private final Activity activity;
    private final UnbindResultListener callback;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private String passcode;

    public VerifyPasscodeTask(Activity activity, UnbindResultListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(activity, app.im.R.string.waiting_verify_passcode);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // A missing or null argument becomes an empty passcode, which is still sent to the server.
        passcode = objects.length > 0 && objects[0] != null ? objects[0].toString() : "";
        try {
            Garderex.SecurityCodeResponse r = GarderexCall.call("securitycode", Garderex.SecurityCodeRequest.newBuilder()
                    .setPasscode(passcode).setVerifyOnly(true).build(), Garderex.SecurityCodeResponse::parseFrom);
            return r.getResult().getReturnCode() == 0 ? PASSED : WRONG;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return NO_NETWORK;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        dismissProgress();
        int result = (Integer) o;
        if (result == PASSED) {
            AKeyManager.getInstance().showUnbindingAlertDialog(activity, passcode, callback, 1);
            return;
        }
        Toast.makeText(activity, result == WRONG ? app.im.R.string.please_input_passcode_error
                : app.im.R.string.varified_passcode_fail_failedconnection, Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onResult(false);
    }
}
