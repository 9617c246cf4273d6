/*
 * Posts a full-screen, call-category notification that opens MainActivity with the caller's
 * details as extras. sendNotificationFullScreen is the entry point. On Android O and later it
 * first registers the channel "channel_1", then builds the notification against that same channel
 * id and posts it with id 1, so a new call notification replaces the previous one. On older
 * versions it does nothing. The NotificationManager is looked up lazily and cached.
 */
package ak.im.utils;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.sdk.manager.NotificationChannelFactory;
import ak.im.sdk.manager.NotificationSetup;
import ak.im.ui.activity.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {

    private NotificationManager notificationManager;
    private Context context;

    public NotificationUtils(Context base) {
        super(base);
        this.context = base;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void clearAllNotifiication() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only the call notification.
        notificationManager.cancelAll();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        // NotificationSetup.prepare runs before the channel is built. The channel id here must
        // match the one passed to the builder in getChannelNotificationQ.
        NotificationSetup.prepare();
        NotificationChannel mChannel = NotificationChannelFactory.create("channel_1",
                ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.sip_channel_name), 4);
        getNotificationManager().createNotificationChannel(mChannel);
    }


    public Notification getChannelNotificationQ(String title, String content, String from_sip_user, String callStr, String callPurpose, int callType, boolean isP2PGroup) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isP2PGroup) {
            // The "purpose" extra is added only for group calls, so it is absent for one-to-one
            // calls.
            intent.putExtra("purpose", "voip_group");
        }
        intent.putExtra("caller", from_sip_user);
        intent.putExtra("callStr", callStr);
        intent.putExtra("callPurpose",callPurpose);
        intent.putExtra("type",callType);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later call overwrite the extras of an
        // outstanding intent. FLAG_IMMUTABLE is added only from API 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        // The full-screen intent reuses the content intent, so both a tap and an automatic launch
        // open MainActivity with the same extras.
        return new NotificationCompat.Builder(this, "channel_1")
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title)
                .setTicker(content)
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .build();
    }


    public void sendNotificationFullScreen(String title, String content, String from_sip_user, String callStr, String callPurpose, int callType, boolean isP2PGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = getChannelNotificationQ(title, content, from_sip_user, callStr, callPurpose,callType, isP2PGroup);
            getNotificationManager().notify(1, notification);
        }
    }
}
