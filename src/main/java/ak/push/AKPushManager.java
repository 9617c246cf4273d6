package ak.push;

import ak.application.AKApplication;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;
import ak.smack.PushStanza;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Registers the app with the push channel of this phone (see AKApplication.getPushType).
 */
public class AKPushManager {
    private static final String TAG = "AKPushManager";
    private static final AKPushManager INSTANCE = new AKPushManager();
    private String pushType;
    /** The token the phone's push channel gave this app; null until it registers. */
    private volatile String pushToken;
    /** The token the server was last told about. */
    private volatile String registeredToken;
    private volatile String errorMsg;

    public static AKPushManager getInstance() {
        return INSTANCE;
    }

    /** The one push manager, as the SDK reaches it. */
    public static class PushManagerHolder {
        public static AKPushManager getInstance() {
            return INSTANCE;
        }
    }

    public void initPush() {
        pushType = AKApplication.getPushType();
        Log.i(TAG, "push channel:" + pushType);
    }

    public String getPushType() {
        return pushType;
    }

    /** The phone's push channel registered this app and gave it a token. */
    public void registerSuccess(String token) {
        pushToken = token;
        errorMsg = null;
        Log.i(TAG, "push channel registered:" + pushType);
        maybeRegisterPushToServer();
    }

    /** The phone's push channel failed to register this app. */
    public void setErrorMsg(String msg) {
        errorMsg = msg;
        Log.w(TAG, "push channel register failed:" + msg);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void maybeRegisterPushToServer() {
        maybeRegisterPushToServer(false);
    }

    /**
     * Tells the server to push to this device once the push channel has a token; a token the
     * server already has is sent again only when reRegister is set.
     */
    public void maybeRegisterPushToServer(boolean reRegister) {
        String token = pushToken;
        if (TextUtils.isEmpty(token)) {
            Log.i(TAG, "no push token yet, nothing to register");
            return;
        }
        if (!reRegister && token.equals(registeredToken)) {
            return;
        }
        XMPPTCPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            Log.w(TAG, "not logged in, push registration waits");
            return;
        }
        try {
            connection.sendStanza(new PushStanza("add"));
            registeredToken = token;
        } catch (Exception e) {
            Log.w(TAG, "push registration failed:" + e.getMessage());
        }
    }

    /**
     * Marks this account away while the app is in the background, so that the server sends what
     * comes next through the push channel as well.
     */
    public void onlineStatusAway() {
        XMPPTCPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        try {
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.away);
            connection.sendStanza(presence);
        } catch (Exception e) {
            Log.w(TAG, "away presence failed:" + e.getMessage());
        }
    }

    /**
     * A notification of the phone maker's push channel arrived or was tapped: the app is woken up
     * to fetch what waits on the server (the core service starts, or is told when it runs).
     */
    public void handleMeiZuPushEvent(android.content.Context context, com.meizu.cloud.pushsdk.handler.MzPushMessage message) {
        Log.i(TAG, "push channel notification:" + message);
        if (AKApplication.isCoreServiceRunning()) {
            ak.im.utils.EventBusUtils.sendEvent(new event.NotifyEvent("onNotificationMessageArrived"));
        } else {
            ak.im.utils.GardeRexUtils.startAKCoreService(context);
        }
    }
}
