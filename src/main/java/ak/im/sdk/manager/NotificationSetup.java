/*
 * Creates the chat-message notification channel on Android O and later. prepare returns early when
 * the channel already exists, so it can run before every notice without recreating the channel or
 * undoing its current settings.
 */
package ak.im.sdk.manager;

import app.im.ContextBroadcaster;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Makes sure the app's message channel exists before a notice is posted.
 */
public class NotificationSetup {
    /** The channel of the chat messages' notices. */
    public static final String MESSAGE_CHANNEL = "message_notice";

    private NotificationSetup() {
    }

    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ContextBroadcaster.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, or with the channel already registered, nothing is done.
        if (nm == null || nm.getNotificationChannel(MESSAGE_CHANNEL) != null) return;
        NotificationChannel c = NotificationChannelFactory.create(MESSAGE_CHANNEL,
                ContextBroadcaster.getResource().getString(app.im.R.string.sdk_message_channel), NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(c);
    }
}
