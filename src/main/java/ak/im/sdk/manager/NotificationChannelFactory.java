package ak.im.sdk.manager;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Makes the notification channels the app posts to.
 */
public class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    /** A channel with the id, shown name and importance (4 high: heads-up and full screen). */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, String name, int importance) {
        NotificationChannel c = new NotificationChannel(id, name, importance);
        c.enableVibration(true);
        c.setShowBadge(true);
        return c;
    }
}
