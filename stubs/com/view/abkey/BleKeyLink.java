// Stand-in for the Bluetooth side of the hardware key (its BLE link and commands): one simulated
// key is in range at KEY_ADDRESS. It keeps what a key keeps (the account it is bound to, the MD5 of
// its passcode, its name, its firmware version) and checks what it is sent against that; its
// button is pressed with pressButton. No other address answers. The key's group cipher is not
// reproduced: a text it is given for a group comes back as it is.
package com.view.abkey;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The BLE link to one hardware key at its address, and the commands the key takes.
 */
public class BleKeyLink {
    /** The signal strength reported when no key answers. */
    public static final int NO_SIGNAL = -127;
    /** The address of the simulated key. */
    public static final String KEY_ADDRESS = "C0:4B:00:00:00:01";

    /** The simulated key: what it keeps. */
    public static final class Key {
        public volatile boolean inRange = true;
        public volatile String boundAccount;
        public volatile String passcodeMd5;
        public volatile String passcodeState = "off";
        public volatile String name = "ABKEY";
        public volatile String firmwareVersion = "1.0.0";
        public volatile int batteryLevel = 87;
        public volatile int lowBatteryLimit;
        public volatile int alerts;
        final String serialNumber = "SK0000000001";
        final String capacity = "8";
        volatile BleKeyLink connected;
        volatile Runnable button;
    }

    private static volatile Key key = new Key();

    private final String address;

    public BleKeyLink(String address) {
        this.address = address;
    }

    /** The simulated key. */
    public static Key simulatedKey() {
        return key;
    }

    /** Puts a fresh simulated key in range (unbound, default name and firmware). */
    public static void resetSimulatedKey() {
        key = new Key();
    }

    /** The addresses of the keys in range. */
    public static List<String> scan() {
        List<String> found = new ArrayList<>();
        if (key.inRange) found.add(KEY_ADDRESS);
        return found;
    }

    /** Presses the simulated key's button: the link connected to it hears it. */
    public static void pressButton() {
        Runnable r = key.button;
        if (key.connected != null && r != null) r.run();
    }

    private Key mine() {
        return KEY_ADDRESS.equals(address) && key.inRange ? key : null;
    }

    private Key connectedKey() {
        Key k = mine();
        return k != null && k.connected == this ? k : null;
    }

    public String getAddress() {
        return address;
    }

    /** Connects to the key; false when no key answers at the address. */
    public boolean connect() {
        Key k = mine();
        if (k == null) return false;
        k.connected = this;
        return true;
    }

    public boolean isConnected() {
        return connectedKey() != null;
    }

    public void disconnect() {
        Key k = mine();
        if (k != null && k.connected == this) {
            k.connected = null;
            k.button = null;
        }
    }

    /** Hears the key's button while connected. */
    public void setOnButtonListener(Runnable listener) {
        Key k = mine();
        if (k != null) k.button = listener;
    }

    public int readRssi() {
        return mine() == null ? NO_SIGNAL : -55;
    }

    /** The battery level in percent; -1 when the key does not answer. */
    public int readBatteryLevel() {
        Key k = connectedKey();
        return k == null ? -1 : k.batteryLevel;
    }

    /** {name, serial number, firmware version, capacity (GB)}; null when the key does not answer. */
    public String[] readDeviceInfo() {
        Key k = connectedKey();
        return k == null ? null : new String[]{k.name, k.serialNumber, k.firmwareVersion, k.capacity};
    }

    /** Sets the battery level below which the key warns; false when the key does not answer. */
    public boolean writeLowBatteryLimit(int percent) {
        Key k = connectedKey();
        if (k == null) return false;
        k.lowBatteryLimit = percent;
        return true;
    }

    /** Renames the key; false when the key does not answer or the name is over 8 bytes. */
    public boolean writeDeviceName(String name) {
        Key k = connectedKey();
        if (k == null || name == null || name.getBytes().length > 8) return false;
        k.name = name;
        return true;
    }

    /** Makes the key beep so that it can be found; false when the key does not answer. */
    public boolean alert() {
        Key k = connectedKey();
        if (k == null) return false;
        k.alerts++;
        return true;
    }

    /** Binds the key to the account with the passcode's MD5; false when it is bound to another. */
    public boolean bind(String account, String passcodeMd5) {
        Key k = connectedKey();
        if (k == null || account == null || (k.boundAccount != null && !k.boundAccount.equals(account))) return false;
        k.boundAccount = account;
        k.passcodeMd5 = passcodeMd5;
        k.passcodeState = "off";
        return true;
    }

    /** Whether the MD5 is that of the passcode the key keeps. */
    public boolean checkPasscode(String passcodeMd5) {
        Key k = connectedKey();
        return k != null && k.boundAccount != null && k.passcodeMd5 != null && k.passcodeMd5.equalsIgnoreCase(passcodeMd5);
    }

    /** Sets the passcode (its MD5) and its state ("on"/"off") of the account's key. */
    public boolean writePasscode(String account, String passcodeMd5, String state) {
        Key k = connectedKey();
        if (k == null || account == null || !account.equals(k.boundAccount)) return false;
        k.passcodeMd5 = passcodeMd5;
        k.passcodeState = state;
        return true;
    }

    /** Unbinds the key when the passcode's MD5 is the one it keeps. */
    public boolean unbind(String passcodeMd5) {
        if (!checkPasscode(passcodeMd5)) return false;
        Key k = connectedKey();
        k.boundAccount = null;
        k.passcodeMd5 = null;
        k.passcodeState = "off";
        return true;
    }

    /** The text encrypted with the key's key of the group: here the text as it is; null when the key does not answer. */
    public String encryptForGroup(String group, String text) {
        return connectedKey() == null ? null : text;
    }

    /**
     * Writes a firmware image to the key; it runs the version after, when the file's MD5 is the
     * one given. False when the key does not answer or the image is not whole.
     */
    public boolean writeFirmware(String filePath, String md5, String version) {
        Key k = connectedKey();
        if (k == null || md5 == null || version == null) return false;
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : d.digest()) sb.append(String.format("%02x", b & 0xff));
            if (!sb.toString().equalsIgnoreCase(md5)) return false;
        } catch (Exception e) {
            return false;
        }
        k.firmwareVersion = version;
        return true;
    }
}
