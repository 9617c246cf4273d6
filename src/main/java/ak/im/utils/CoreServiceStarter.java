package ak.im.utils;

import ak.application.AKApplication;

/**
 * Starts the core service once the app's folders exist.
 */
public final class CoreServiceStarter {
    private static final CoreServiceStarter INSTANCE = new CoreServiceStarter();

    private CoreServiceStarter() {
    }

    public static CoreServiceStarter getInstance() {
        return INSTANCE;
    }

    public void start() {
        GardeRexUtils.startAKCoreService(AKApplication.appContext);
    }
}
