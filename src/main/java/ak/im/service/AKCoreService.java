package ak.im.service;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's long-running service; it keeps the SDK's work alive while the screens come and go.
 */
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";
    /** Broadcast that stops this service (its foreground notice goes with it). */
    public static final String killSelfAction = "ak.im.action.core_service_kill_self";

    private final BroadcastReceiver killSelfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "asked to stop");
            stopForeground(true);
            stopSelf();
        }
    };

    /** When the network comes back, the dropped connection logs in again. */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return;
            Observable.fromCallable(() -> XMPPConnectionManager.getInstance().reconnectIfNeeded())
                    .subscribeOn(Schedulers.io())
                    .subscribe(ok -> Log.i(TAG, "network back, connection effective:" + ok), GardeRexUtils::logException);
        }
    };

    /** A group screen picked a new avatar for a group: it is uploaded and set here. */
    private final BroadcastReceiver groupAvatarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String group = intent.getStringExtra("immessage.group.key.group.name");
            String path = intent.getStringExtra("immessage.group.key.group.info");
            ak.im.sdk.manager.GroupManager.getInstance().uploadGroupAvatar(group, path);
        }
    };

    /** What a new connection starts while this service runs: the sync after login, and the listeners for what the server pushes. */
    private ak.im.listener.AKConnectedListener connectedListener;
    private ak.im.sdk.manager.MessageListenerManger messageListener;

    @Override
    public void onCreate() {
        super.onCreate();
        AKApplication.coreServiceRunning = true;
        connectedListener = new ak.im.listener.AKConnectedListener(this);
        messageListener = new ak.im.sdk.manager.MessageListenerManger(this);
        XMPPConnectionManager.getInstance().addConnectionListener(connectedListener);
        XMPPConnectionManager.getInstance().addConnectionListener(messageListener);
        GardeRexUtils.registerNewReceiver(this, networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        GardeRexUtils.registerNewReceiver(this, groupAvatarReceiver, new IntentFilter(app.im.BroadcastActions.ACTION_UPDATE_GROUP_AVATAR));
        GardeRexUtils.registerNewReceiver(this, killSelfReceiver, new IntentFilter(killSelfAction));
        ak.im.utils.EventBusUtils.register(this);
        Log.i(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XMPPConnectionManager.getInstance().removeConnectionListener(connectedListener);
        XMPPConnectionManager.getInstance().removeConnectionListener(messageListener);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(groupAvatarReceiver);
        unregisterReceiver(killSelfReceiver);
        ak.im.utils.EventBusUtils.unregister(this);
        AKApplication.coreServiceRunning = false;
        super.onDestroy();
    }

    /** What the chat screens that bind this service see of it. */
    private final aidl.ICoreService.Stub binder = new aidl.ICoreService.Stub() {
        @Override
        public boolean isConnected() {
            org.jivesoftware.smack.tcp.XMPPTCPConnection c = XMPPConnectionManager.getInstance().getConnection();
            return c != null && c.isAuthenticated();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The owner's answer to a request to join a group, given on its notice (NoticeDetailActivity). */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(app.event.NoticeOperationEvent event) {
        ak.im.sdk.manager.NoticeManager.getInstance().answerGroupJoinRequest(event.notice, event.operation);
    }

    /** The owner hands a group over (UserListActivity's transfer): the answer goes back by the new owner's name. */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(event.TransferOwnerEvent event) {
        String result = ak.im.sdk.manager.GroupManager.getInstance().transferGroupOwner(event.getSimpleName(), event.getNewOwner());
        ak.im.utils.EventBusUtils.sendEvent(new event.TransferResultEvent(event.getNewOwner(), result));
    }

    /** A push arrived while this service runs: the dropped connection logs in again. */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(event.NotifyEvent event) {
        Log.i(TAG, "push " + event.getAction() + ", connection effective:" + XMPPConnectionManager.getInstance().reconnectIfNeeded());
    }

    /** Log fields of an exception: "ex" holds the builder's text and the suffix. */
    static class ExceptionLogFields extends HashMap<String, String> {
        final AKCoreService service;

        final StringBuilder builder;

        final String suffix;

        ExceptionLogFields(AKCoreService service, StringBuilder builder, String suffix) {
            this.service = service;
            this.builder = builder;
            this.suffix = suffix;
            // Single entry "ex": the builder's text at construction time followed by the suffix. Later
            // edits to the builder are not reflected.
            put("ex", builder.toString() + suffix);
        }
    }

    /** Log fields of a message: the server, session, message, chat type, sender and receiver. */
    static class MessageLogFields extends HashMap<String, String> {
        final AKCoreService service;

        final AKSessionBean bean;

        final boolean isGroupChat;

        final ChatMessage message;

        final String receiverId;

        final String receiverName;

        final String senderName;

        final String senderPhone;

        MessageLogFields(AKCoreService service, AKSessionBean bean, ChatMessage message, boolean isGroupChat, String receiverId, String senderName, String senderPhone, String receiverName) {
            this.service = service;
            this.bean = bean;
            this.message = message;
            this.isGroupChat = isGroupChat;
            this.receiverId = receiverId;
            this.senderName = senderName;
            this.senderPhone = senderPhone;
            this.receiverName = receiverName;
            String value;
            // The server's enterprise id wins. The stored server id is used only when no server object is
            // configured.
            if (AppConfigManager.getInstance().getServer() != null) {
                value = AppConfigManager.getInstance().getServer().getEnterpriseId();
            } else {
                value = AppConfigManager.getInstance().getServerId();
            }

            this.put("serverID", value);
            // A null session bean still writes the sessionID key, as an empty string.
            if (bean == null) {
                value = "";
            } else {
                value = bean.getSessionId();
            }

            this.put("sessionID", value);
            // The message must be non-null; its unique id is read unconditionally.
            this.put("messageID", message.getUniqueId());
            // chatType is "1" for a group chat and "2" for anything else.
            if (isGroupChat) {
                value = "1";
            } else {
                value = "2";
            }

            this.put("chatType", value);
            this.put("senderUserID", AppConfigManager.getInstance().getUsername());
            this.put("receiverID", receiverId);
            this.put("senderName", senderName);
            this.put("senderPhone", senderPhone);
            this.put("receiverName", receiverName);
        }
    }
}
