package ak.im.module;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The Bluetooth hardware key.
 */
public abstract class BaseABKey {
    /** The key talks Bluetooth LE, so a phone without it cannot use one. */
    public static boolean isSupportABKey(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
