package listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through only the first of clicks closer together than a second, so
 * a quick double tap acts once.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 1000;

    private long lastClickTime = -1;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < INTERVAL_MS) return;
        lastClickTime = now;
        onNoDoubleClick(v);
    }

    public abstract void onNoDoubleClick(View v);
}
