package app.im;

import android.content.Context;
import android.content.res.Resources;

/**
 * The application context for code that has none of its own.
 */
public final class ContextBroadcaster {
    private static final ContextBroadcaster INSTANCE = new ContextBroadcaster();
    private static volatile Context context;

    private ContextBroadcaster() {
    }

    public static ContextBroadcaster getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context get() {
        return context;
    }

    /**
     * Tells the open notice screens that stored notices changed: the notice-status broadcast and
     * a NoticeChangedEvent.
     */
    public static void sendRefreshNoticeBroadcast() {
        Context c = context;
        if (c != null) {
            c.sendBroadcast(new android.content.Intent(ACTION_NOTICE_STATUS_CHANGED));
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.NoticeChangedEvent());
    }

    /** The notice-status broadcast (the value of BroadcastActions.NOTICE_STATUS_CHANGED). */
    private static final String ACTION_NOTICE_STATUS_CHANGED = "app.im.action.NOTICE_STATUS_CHANGED";

    public static Resources getResource() {
        return context == null ? null : context.getResources();
    }
    /** Tells the open screens of a group (by its JID) that its information changed. */
    public static void sendRefreshGroupInfoBrocast(String groupJid) {
        Context ctx = context;
        if (ctx == null) return;
        android.content.Intent intent = new android.content.Intent(BroadcastActions.ACTION_GROUP_INFO_CHANGED);
        intent.putExtra("aim_group", groupJid);
        ctx.sendBroadcast(intent);
    }
    /** Tells the open screens that a user's details changed; reason names what changed. */
    public static void sendRefreshUserInfo(ak.im.module.User user, String reason) {
        if (context == null || user == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(BroadcastActions.ACTION_USER_MODIFIED);
        intent.putExtra("aim_user", user.getJID());
        intent.putExtra("reason", reason);
        context.sendBroadcast(intent);
    }

}
