// Stand-in for the screen-adaptation library AutoSize (not served): the app only starts it in
// secondary processes and switches off its sp adaptation.
package me.jessyan.autosize;

import android.content.Context;

public final class AutoSize {
    private static volatile boolean initialized;

    private AutoSize() {
    }

    public static void initCompatMultiProcess(Context context) {
        initialized = context != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
