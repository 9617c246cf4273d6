// Stand-in for the hardware key maker's firmware service, which is not reachable here: it
// publishes no firmware, so a check finds nothing to compare with.
package com.view.abkey;

/**
 * The firmware the key maker publishes for a module of its key.
 */
public class FirmwareService {
    /** The latest published firmware of the module: {version, url, md5}; null when none is. */
    public static String[] latest(String module) {
        return null;
    }
}
