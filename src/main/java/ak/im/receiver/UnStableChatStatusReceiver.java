package ak.im.receiver;

import app.im.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ak.im.module.UnStableCallInfo;
import ak.im.utils.Log;

/**
 * Receives the state changes of unstable calls (an UnStableCallInfo under EXTRA_CALL_INFO) and
 * passes them on, inside the app, to the open chat screens as ACTION_CALL_STATE.
 */
public class UnStableChatStatusReceiver extends BroadcastReceiver {
    /** The UnStableCallInfo a call-state broadcast carries. */
    public static final String EXTRA_CALL_INFO = "unstable.call.info";
    /** The same extra, under the name the group screens read it by. */
    public static final String EXTRA_UNSTABLE_CALL_INFO = EXTRA_CALL_INFO;

    @Override
    public void onReceive(Context context, Intent intent) {
        UnStableCallInfo info = intent.getParcelableExtra(EXTRA_CALL_INFO);
        if (info == null) {
            Log.w("UnStableChatStatusReceiver", "call state without info");
            return;
        }
        Log.i("UnStableChatStatusReceiver", "call state " + info.getState() + " of " + info.getJID());
        Intent out = new Intent(BroadcastActions.ACTION_CALL_STATE);
        out.setPackage(context.getPackageName());
        out.putExtra(EXTRA_CALL_INFO, info);
        context.sendBroadcast(out);
    }
}
