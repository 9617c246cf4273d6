/*
 * Binds a key to the current user in the background and reports a status code: 113 for success,
 * 112 for a refused binding, 110 for a dropped connection, and 114 when no working key is
 * available. The target key becomes the working key before binding. A key of type "akey.bt" also
 * gets a new RSA key pair, a background info upload and an opened security mode. The result is
 * shown as a toast, and the callback gets true only for 113.
 */
package app.task;

import app.im.R;
import ak.im.module.AKey;
import ak.im.module.ASKey;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.module.RSAKey;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import app.event.PropertyChangedEvent;
import app.event.ToastEvents;

import callback.UnbindResultListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 绑定活码钥匙中的异步任务
 */

public class BindAKeyTask extends BaseAsyncTask {
    private AKey aKey;
    private Context context;
    private UnbindResultListener callback;
    private ProgressDialog progressDialog;
    public BindAKeyTask(Context context, AKey targetKey, UnbindResultListener callback) {
        this.context = context;
        aKey = targetKey;
        this.callback = callback;
    }

    /**
     * Status starts at 112 and becomes 110 if the connection drops, so any result other than true
     * stays a failure. A NoWorkingAKey thrown here reaches bindAKey, which turns it into 114.
     */
    private int bindBluetoothAKey() throws AKeyManager.NoWorkingAKey {
        boolean ret = false;
        int status = 112;
        try {
            ret = AKeyManager.getInstance().binding(aKey.getName(), StringUtils.getDefaultPasscode());
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            status = 110;
        }
        if (ret) {
            //绑定成功
            UserManager.getInstance().getUserMe().setBindingID(aKey.getName());
            Log.w("BindAKeyTask","binding id:"+aKey.getName());
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            // A null RSA key is skipped, and the binding still counts as successful with no public
            // or private key stored.
            RSAKey rsaKey = AKeyManager.getInstance().initKey();
            if (rsaKey != null) {
                UserManager.getInstance().getUserMe().setPublicKey(rsaKey.getPublicKey());
                AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
            }
            // Up to three upload attempts with a 100 ms pause after each failure: a success on
            // attempt 2 stops the loop, and three failures end the thread. The thread is not
            // joined, so 113 is returned before the upload finishes.
            new Thread() {
                public void run() {
                    int maxnum = 3;
                    int times = 1;
                    while (times <= maxnum) {
                        boolean result = AKeyManager.updateUserAkeyRelatedInfo(0);
                        if (result) {
                            break;
                        } else {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        times++;
                    }
                }
            }.start();
            //设置我的绑定后的信息
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new PropertyChangedEvent("update.info"));
            status = 113;
            AKeyManager.getInstance().openSecMode(context);
        } else {
            Log.e("BindAKeyTask","abKeyBind  setWorkingAKey(null");
            AKeyManager.getInstance().setWorkingAKey(null);
        }
        return status;
    }
    /**
     * The target key is made the working key before either branch runs. A non-Bluetooth success
     * sets it again after saving the user.
     */
    protected Integer bindAKey(Void... voids) {
        int status;
        AKeyManager.getInstance().setWorkingAKey(aKey);
        try {
            if ("akey.bt".equals(aKey.getType())) {
                return bindBluetoothAKey();
            } else {
                User user = UserManager.getInstance().getUserMe();
                // A serial number is generated from the user name only for an ASKey whose serial
                // is empty; other key types keep an empty serial.
                if (TextUtils.isEmpty(aKey.getSerialNumber()) && aKey instanceof ASKey) {
                    ASKey asKey = (ASKey) aKey;
                    asKey.generateSN(user.getName());
                }
                // Binds with the default passcode and the "off" switch, in line with
                // setPasscodeSwitch(false) on success.
                boolean bindRet = AKeyManager.getInstance().bindAKey(aKey.getName(),
                        StringUtils.getDefaultPasscode(), "off");
                if (!bindRet) {
                    status = 112;
                } else {
                    //绑定成功,设置绑定成功状态
                    user.setBindingID(aKey.getName());
                    user.setPasscodeSwitch(false);
                    UserManager.getInstance().setUserMe(user);
                    AKeyManager.getInstance().setWorkingAKey(aKey);
                    status = 113;
                }
            }
        } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
            noWorkingAKey.printStackTrace();
            status = 114;
        }
        return status;
    }

    /**
     * A failing cancel is ignored. A status without a case leaves the title empty, and that empty
     * toast is still sent.
     */
    protected void showBindResult(final Integer status) {
        super.onPostExecute(status);
        try {
            progressDialog.cancel();
        } catch (Exception e) {
        }

        String title = "";
        switch (status) {
            case 113:
                title = ResourceUtils.getString(context, R.string.akey_bind_succ);
                break;
            case 111:
                title = context.getResources().getString(R.string.network_bind_abkey_failure);
                break;
            case 110:
                title = context.getResources().getString(R.string.connection_exception_bind_abkey_failure);
                break;
            case 114:
                title = context.getResources().getString(R.string.no_office_bind_abkey_failure);
                break;
            case 112:
                title = context.getResources().getString(R.string.no_binding_id_but_akey_binded);
                break;
            default:
                break;
        }
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(title));
        if(callback != null) callback.onResult(status == 113);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return bindAKey((Void[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        showBindResult((Integer)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_binding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Showing can fail when the window cannot be added; the dialog object still exists, so
        // showBindResult can still cancel it.
        try{
            progressDialog.show();
        }catch (Exception e){
            //unable to add window,can't show
        }
    }
}
