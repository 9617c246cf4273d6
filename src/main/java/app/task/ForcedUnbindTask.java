package app.task;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;

import android.content.Context;

import app.event.ToastEvents;

import callback.UnbindResultListener;

/**
 * Unbinds the account's Bluetooth key without it, once the user proved the account by the codes
 * sent to the phones: the binding and the passcode switch are cleared and the secure mode goes
 * off. When the key is still connected (isWorking) it is disconnected too.
 */
public class ForcedUnbindTask extends BaseAsyncTask {
    private final Context context;
    private final boolean isWorking;
    private final UnbindResultListener callback;

    public ForcedUnbindTask(Context context, boolean isWorking, UnbindResultListener callback) {
        this.context = context;
        this.isWorking = isWorking;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(context, app.im.R.string.forced_unbind_doing);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        User me = UserManager.getInstance().getUserMe();
        if (me == null) return false;
        AKeyManager manager = AKeyManager.getInstance();
        if (isWorking) {
            AKey key = manager.getWorkingAKey();
            if (key instanceof ABKey) ((ABKey) key).disconnectABKey(false);
            if (key instanceof BaseABKey) manager.delAKey(((BaseABKey) key).getPath());
        }
        manager.setWorkingAKey(null);
        me.setBindingID(null);
        me.setPasscodeSwitch(false);
        UserManager.getInstance().setUserMe(me);
        manager.closeSecMode(false);
        return true;
    }

    @Override
    protected void onPostExecute(Object o) {
        dismissProgress();
        boolean unbound = Boolean.TRUE.equals(o);
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(context.getString(unbound
                ? app.im.R.string.forced_unbind_succ : app.im.R.string.forced_unbind_failure)));
        if (callback != null) callback.onResult(unbound);
    }
}
