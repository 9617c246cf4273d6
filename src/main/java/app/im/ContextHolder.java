package app.im;

import android.content.Context;

/**
 * The application context for code that has no screen at hand.
 */
public final class ContextHolder {
    private ContextHolder() {
    }

    public static Context get() {
        return ContextBroadcaster.get();
    }
}
