// Stand-in for the Bluetooth side of the hardware key (its BLE link and commands), which is not
// rebuilt here: no key is ever found, so a link never connects and every command to the key fails.
package com.view.abkey;

/**
 * The BLE link to one hardware key at its address, and the commands the key takes.
 */
public class BleKeyLink {
    /** The signal strength reported when no key answers. */
    public static final int NO_SIGNAL = -127;

    private final String address;

    public BleKeyLink(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /** Connects to the key; false, as no key is found. */
    public boolean connect() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public int readRssi() {
        return NO_SIGNAL;
    }

    /** The battery level in percent; -1 when the key does not answer. */
    public int readBatteryLevel() {
        return -1;
    }

    /** Sets the battery level below which the key warns; false when the key does not answer. */
    public boolean writeLowBatteryLimit(int percent) {
        return false;
    }

    /** Renames the key; false when the key does not answer. */
    public boolean writeDeviceName(String name) {
        return false;
    }

    /** Makes the key beep so that it can be found; false when the key does not answer. */
    public boolean alert() {
        return false;
    }

    /** Writes a firmware image to the key; false when the key does not answer. */
    public boolean writeFirmware(String filePath, String md5) {
        return false;
    }
}
