package ak.im.utils;

import ak.im.service.AKCoreService;
import ak.im.sdk.manager.LogWriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Build;

import ak.im.module.AKSessionBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared helpers.
 */
public class GardeRexUtils {
    private static final String TAG = "GardeRexUtils";
    /** Start-up steps slower than this are logged as warnings. */
    private static final long SLOW_STEP_MS = 1000;

    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        Log.e(TAG, "exception:" + sw);
    }

    public static void checkTimeDiff(long diff, String step) {
        if (diff > SLOW_STEP_MS) {
            Log.w(TAG, step + " took " + diff + "ms");
        } else {
            Log.i(TAG, step + " took " + diff + "ms");
        }
    }

    public static void startAKCoreService(Context context) {
        context.startService(new Intent(context, AKCoreService.class));
    }

    /** Registers a receiver for the app's own and system broadcasts. */
    public static Intent registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** Takes audio focus while audio plays so other players pause, and gives it back after. */
    public static void muteAudioFocus(Context context, boolean mute) {
        if (context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (mute) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /** The loudspeaker is for a phone away from the ear: the proximity sensor reads its maximum. */
    public static boolean needSpeakerMode(SensorEvent event, float maximumRange) {
        return event.values[0] >= maximumRange;
    }

    /** The account that answers questions about the app and its key. */
    public static final String AKEY_ASSISTANT = "ak_assistant";
    /** Thumbnails are scaled so that their longer side is at most this. */
    private static final int THUMB_MAX = 320;

    /** The bare JID of the account on the configured server. */
    public static String jidOfName(String name) {
        if (name == null) return null;
        if (name.contains("@")) return name;
        return name + "@" + AppConfigManager.getInstance().getXmppDomain();
    }

    /** The language the app runs in, as a language tag ("zh-CN", "en-US"). */
    public static String getLan() {
        return java.util.Locale.getDefault().toLanguageTag();
    }

    /** The language the app runs in; withRegion false gives the language alone ("zh"). */
    public static String getLan(boolean withRegion) {
        java.util.Locale l = java.util.Locale.getDefault();
        return withRegion ? l.toLanguageTag() : l.getLanguage();
    }

    /** Whether a chooser purpose is content shared into the app from another app. */
    public static boolean isOutsideSend(String purpose) {
        return "outside_send".equals(purpose)
                || android.content.Intent.ACTION_SEND.equals(purpose)
                || android.content.Intent.ACTION_SEND_MULTIPLE.equals(purpose);
    }

    /** Whether an HTTP client for the address has to verify the server's certificate: https only. */
    public static boolean isNeedVerifyCertificate(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * A content uri for a file, from the app's file provider (authority package + ".fileprovider").
     * With no such provider declared, the plain file uri.
     */
    public static android.net.Uri getUriByFileProvider(android.content.Context context, File file) {
        try {
            return androidx.core.content.FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException noProvider) {
            return android.net.Uri.fromFile(file);
        }
    }

    public static boolean isAKeyAssistant(String jidOrName) {
        if (TextUtils.isEmpty(jidOrName)) return false;
        return AKEY_ASSISTANT.equals(jidOrName.split("@")[0]);
    }

    /** The JID a bot chats from. */
    public static String getBotJid(String botName) {
        return jidOfName("bot_" + botName);
    }

    /** The JID a channel posts from. */
    public static String getChannelJid(String channelName) {
        return jidOfName("channel_" + channelName);
    }

    /**
     * A one-to-one message from the peer was stored: its session is brought up to date and the
     * chat screens are told to reload.
     */
    public static void dispatchSingleMsg(String jid, boolean unstable, boolean ring) {
        if (!unstable) SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage(unstable ? "unstable" : "single", jid, ring);
    }

    public static void dispatchChannelMsg(String jid, boolean ring) {
        SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("channel", jid, ring);
    }

    public static void dispatchBotMsg(String jid, boolean ring) {
        SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("bot", jid, ring);
    }

    public static void dispatchFeedbackMsg(String with, boolean ring) {
        SessionManager.getInstance().refreshSession(with);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("feedback", with, ring);
    }

    /** Shows the user a notice of a new message of the kind ("single", "unstable", "bot", ...). */
    public interface MessageNotifier {
        void onMessage(String kind, String jid, boolean ring);
    }

    private static volatile MessageNotifier messageNotifier;

    /** Sets who shows the notices of new messages (the app's notice manager). */
    public static void setMessageNotifier(MessageNotifier notifier) {
        messageNotifier = notifier;
    }

    /**
     * Sets the alarm that wakes the app to keep its connection while it is in the background:
     * every AlarmManager interval of fifteen minutes the core service is started again.
     */
    public static void initKeepAliveAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, AKCoreService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }

    /**
     * A share link opened before login names a user to add as a contact (kept under
     * "share_info_user"): the request goes out once the account is online, and the note is dropped.
     */
    public static void addFriendFromShareInfo() {
        String name = AppConfigManager.getInstance().getMMKV().getString("share_info_user", "");
        if (TextUtils.isEmpty(name)) return;
        AppConfigManager.getInstance().getMMKV().remove("share_info_user");
        if (UserManager.getInstance().isMyFriend(name) || UserManager.getInstance().isUserMebyJID(name)) return;
        try {
            UserManager.getInstance().createSubscriber(jidOfName(name), name, "");
        } catch (Exception e) {
            logException(e);
        }
    }

    /** Turns the screen on for a moment, as a new message arrives. */
    @SuppressWarnings("deprecation")
    public static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isInteractive()) return;
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app.im:wake");
        lock.acquire(3000);
    }

    /** The size of a thumbnail of an image of the size: the longer side at most 320 pixels. */
    public static int[] calculateScaledSize(int width, int height) {
        int longer = Math.max(width, height);
        if (longer <= THUMB_MAX || longer <= 0) return new int[]{width, height};
        float scale = THUMB_MAX / (float) longer;
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /** Where the thumbnail of the file goes: beside it, with "_thumb" before the extension. */
    public static String generateThumbnailPath(String path) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = path.substring(7);
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf(File.separatorChar);
        return dot > slash ? path.substring(0, dot) + "_thumb" + path.substring(dot) : path + "_thumb";
    }

    /**
     * Opens the feedback chat with the user (the operator, or a user who asked) in the chat
     * screen, which finds the feedback session by the user; the extras are handed on.
     */
    public static void startFeedBackActivity(android.app.Activity activity, String name, String sessionId, android.os.Bundle extras) {
        Context ctx = activity != null ? activity : app.im.ContextBroadcaster.get();
        Intent intent = new Intent();
        intent.setClassName(ctx, "ak.im.ui.activity.ChatActivity");
        intent.putExtra("aim_user", jidOfName(name));
        intent.putExtra("message.prop.chattype", "feedback");
        if (extras != null) intent.putExtras(extras);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
