package ak.im.sdk.manager;

/**
 * The hardware key's state as the screens see it.
 */
public class AKeyManager {
    private static volatile boolean security = false;

    /** Whether the secure mode (bound key, encrypted traffic) is on. */
    public static boolean isSecurity() {
        return security;
    }

    public static void setSecurity(boolean on) {
        security = on;
    }
}
