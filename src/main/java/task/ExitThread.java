package task;

import ak.db.DataBaseHelper;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.app.Activity;
import android.content.Intent;

/**
 * Logs the account out in the background: closes the connection and the account's database,
 * forgets the sessions held in memory, and (when asked) clears the saved password and the
 * account's data; then closes the screens for the login screen, or restarts the app.
 */
public class ExitThread extends Thread {
    private static final String TAG = "ExitThread";

    private final Activity activity;
    /** Why the account leaves (1 device cancelled, 6 password reset, 8 account removed, ...). */
    private final int reason;
    private final boolean keepPassword;
    private final boolean clearData;
    private final boolean finishActivity;
    private boolean needRestart;

    public ExitThread(Activity activity, int reason) {
        this(activity, reason, false, true, true);
    }

    public ExitThread(Activity activity, int reason, boolean keepPassword) {
        this(activity, reason, keepPassword, true, true);
    }

    public ExitThread(Activity activity, int reason, boolean keepPassword, boolean clearData) {
        this(activity, reason, keepPassword, clearData, true);
    }

    public ExitThread(Activity activity, int reason, boolean keepPassword, boolean clearData, boolean finishActivity) {
        super("exit-thread");
        this.activity = activity;
        this.reason = reason;
        this.keepPassword = keepPassword;
        this.clearData = clearData;
        this.finishActivity = finishActivity;
    }

    public void setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
    }

    @Override
    public void run() {
        Log.i(TAG, "exit for reason " + reason);
        try {
            XMPPConnectionManager.getInstance().setDoLogin(false);
            XMPPConnectionManager.getInstance().resetConnection();
            SessionManager.getInstance().destroy();
            DataBaseHelper.destroy();
            if (!keepPassword) AppConfigManager.getInstance().setPassword("");
            if (clearData) AppConfigManager.getInstance().clearAccountData();
            AppConfigManager.getInstance().loggedOut = true;
        } catch (RuntimeException e) {
            GardeRexUtils.logException(e);
        }
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (needRestart) {
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(launch);
                }
            } else if (finishActivity) { // the account left: the login screen takes over
                activity.startActivity(new Intent(activity, AKeyLauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (finishActivity || needRestart) activity.finishAffinity();
        });
    }
}
