// Stand-in for the phone's camera as a QR code reader (its preview and the code it reads from it):
// no picture is taken; a text handed to scan() is the code read in front of the open camera.
package com.view.qrscan;

/**
 * The camera of the scan screen: open while the screen shows, it hands each code it reads to the
 * screen's listener.
 */
public class ScanCamera {
    /** Hears the text of each code read. */
    public interface Listener {
        void onCodeRead(String text);
    }

    private static volatile Listener open;

    /** Opens the camera for the screen; each code read goes to listener. */
    public static void open(android.app.Activity activity, Listener listener) {
        open = listener;
    }

    public static void close(Listener listener) {
        if (open == listener) open = null;
    }

    /** A code with this text in front of the camera; false when no camera is open to read it. */
    public static boolean scan(String text) {
        Listener listener = open;
        if (listener == null) return false;
        listener.onCodeRead(text);
        return true;
    }
}
