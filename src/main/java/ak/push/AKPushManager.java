package ak.push;

import ak.application.AKApplication;
import ak.im.utils.Log;

/**
 * Registers the app with the push channel of this phone (see AKApplication.getPushType).
 */
public class AKPushManager {
    private static final String TAG = "AKPushManager";
    private static final AKPushManager INSTANCE = new AKPushManager();
    private String pushType;

    public static AKPushManager getInstance() {
        return INSTANCE;
    }

    public void initPush() {
        pushType = AKApplication.getPushType();
        Log.i(TAG, "push channel:" + pushType);
    }

    public String getPushType() {
        return pushType;
    }
}
