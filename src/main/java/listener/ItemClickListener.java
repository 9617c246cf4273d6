package listener;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

/**
 * A click listener for the items of a list on a screen. Subclasses first ask isIgnoreClick(): a
 * click is ignored once the screen is closing, and when it comes less than half a second after
 * the last one that went through, so a double tap opens nothing twice.
 */
public abstract class ItemClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 500;

    private final Activity activity;
    private long lastClickTime = -1;

    public ItemClickListener(Activity activity) {
        this.activity = activity;
    }

    protected boolean isIgnoreClick() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return true;
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < INTERVAL_MS) return true;
        lastClickTime = now;
        return false;
    }
}
