/*
 * The first getInstance() call builds the single instance under a lock, and its constructor
 * initialises AppConfigManager with the application context; later calls return that instance
 * without running the constructor again.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;

/**
 * Prepares the SDK's configuration once per process; getInstance() does the work.
 */
public final class SdkInitializer {
    private static volatile SdkInitializer instance;

    private SdkInitializer() {
        AppConfigManager.getInstance().init(AKApplication.appContext);
    }

    public static SdkInitializer getInstance() {
        if (instance == null) {
            synchronized (SdkInitializer.class) {
                if (instance == null) instance = new SdkInitializer();
            }
        }
        return instance;
    }
}
