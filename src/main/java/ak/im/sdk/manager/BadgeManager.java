package ak.im.sdk.manager;

import ak.im.utils.EventBusUtils;
import events.BadgeCountEvent;

import android.app.Notification;
import android.content.Context;

/**
 * The count on the app's launcher icon. Android shows it from the app's notifications (their
 * number); this keeps the count and tells the screens when it changes.
 */
public class BadgeManager {
    private static final BadgeManager INSTANCE = new BadgeManager();
    private volatile int count;

    public static BadgeManager getSingleton() {
        return INSTANCE;
    }

    public int getCount() {
        return count;
    }

    /** Takes the count from the notification about to be shown. */
    public void updateBadge(Context context, Notification notification) {
        count = notification == null ? 0 : Math.max(0, notification.number);
        EventBusUtils.sendEvent(new BadgeCountEvent(count));
    }

    public void clearBadge(Context context) {
        count = 0;
        EventBusUtils.sendEvent(new BadgeCountEvent(0));
    }
}
