/*
 * Runs passcode activation in the background and hands an integer result code to a listener.
 * onPreExecute builds a non-cancelable progress dialog, doInBackground passes its arguments to
 * activate, and onPostExecute cancels the dialog and forwards the code. The codes are 1 for a
 * rejected passcode while the connection is effective, 2 for an exception or a connection that is
 * not effective, and 3 for success, after the security mode has been switched on.
 */
package app.task;

import app.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;
import ak.im.utils.AutoSizeUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import callback.ActivateResultListener;

/**
 * 激活一个活码passcode
 */

public class ActivatePasscodeTask extends BaseAsyncTask {
    private Context context;
    private ActivateResultListener listener;
    private ProgressDialog progressDialog;
    private String secMode;
    public ActivatePasscodeTask(Context context,String secMode, ActivateResultListener listener) {
        this.context = context;
        this.listener = listener;
        this.secMode = secMode;
    }

    /**
     * Runs only after activation succeeded: it switches the security mode on, then returns 3, the
     * success code that handleResult passes to the listener.
     */
    private Integer enableSecMode(){
        //激活成功
        AKeyManager.getInstance().setSecMode(context, "running_switch_on");
        return 3;
    }

    /**
     * params[0] is the passcode. For the secmode_2 mode no check is made and the result counts as
     * success. An exception from active ends the task at once with 2.
     */
    protected Integer activate(String... params) {
        boolean isSuccess = false;
        if(!secMode.equals("akey.passcode.secmode_2")) {
            try {
                isSuccess = AKeyManager.getInstance().active(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }else {
            isSuccess = true;
        }
        // A failure is split by connection state: a connection that is not effective gives 2
        // (network), otherwise 1 (wrong passcode).
        if(!isSuccess) {
            //判斷是否是網絡原因導致的失敗
            if(!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Log.w("ActivateAKeyPasscodeTask",
                        "activate passcodeSwitch failed for newwork failed");
                return 2;
            }else {
                Log.w("ActivateAKeyPasscodeTask",
                        "activate passcodeSwitch failed for error passcode ");
                return 1;
            }
        }
        //激活成功后，开启密码锁开关
        return enableSecMode();
    }

    /**
     * The cancel is guarded because progressDialog is only created in onPreExecute; a null dialog
     * or a failing cancel only prints a stack trace, and the listener is still called.
     */
    protected void handleResult(final Integer result){
        super.onPostExecute(result);

        try {
            progressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return activate((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Integer)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        // A message is set only for the secmode_2, secmode and binding values; any other mode
        // leaves the dialog without a message.
        if(secMode.equals("akey.passcode.secmode_2"))
            progressDialog.setMessage(context.getText(R.string.waiting_open_secmode));
        else if(secMode.equals("akey.passcode.secmode")||secMode.equals("akey.passcode.binding"))
            progressDialog.setMessage(context.getText(R.string.waiting_verify_passcode));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown only when plain mode is supported; otherwise it is built but never
        // shown, and handleResult still cancels it.
        if(AppConfigManager.getInstance().isSupportPlainMode()) {
            if(context instanceof Activity)
                AutoSizeUtils.cancelAutoSize((Activity) context);
            progressDialog.show();
        }
    }
}
