/*
 * Holds one proximity wake lock from PowerManager. setScreenOff takes it so the sensor can darken
 * the screen near the ear, and clearScreenOffListener and destroy give it back. Without a
 * PowerManager, every call does nothing.
 */
package ak.im.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear during audio playback.
 */
public class WakeLock {
    private final PowerManager.WakeLock proximityLock;

    public WakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        proximityLock = pm == null ? null
                : pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "asim:proximity");
    }

    public void setScreenOff() {
        if (proximityLock != null && !proximityLock.isHeld()) {
            // The timeout of 10 * 60 * 1000 ms (ten minutes) frees the lock even if it is never
            // released.
            proximityLock.acquire(10 * 60 * 1000L);
        }
    }

    public void clearScreenOffListener() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }

    public void destroy() {
        clearScreenOffListener();
    }
}
