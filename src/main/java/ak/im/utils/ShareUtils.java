package ak.im.utils;

/**
 * Sharing to other apps. The app shares through Android's own chooser, so there is no
 * third-party platform to register.
 */
public final class ShareUtils {
    private static volatile boolean initialized;

    private ShareUtils() {
    }

    public static void initSocializeSharePlatform() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
