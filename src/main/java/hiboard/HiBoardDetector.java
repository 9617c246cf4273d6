package hiboard;

import android.content.Context;
import android.content.Intent;

import app.im.ContextBroadcaster;

/**
 * Tells whether the board app is on the device.
 */
public final class HiBoardDetector {
    private HiBoardDetector() {
    }

    /** True when an installed app answers the board's open action. */
    public static boolean hiBoardInstalled() {
        Context context = ContextBroadcaster.get();
        if (context == null) return false;
        Intent intent = new Intent(HiBoardActions.OPEN_HIBOARD);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
