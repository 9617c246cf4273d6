package ak.im.module;

import android.content.Context;
import android.content.pm.PackageManager;

import com.view.abkey.BleKeyLink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Bluetooth hardware key: its address, its link and the commands that need it.
 */
public abstract class BaseABKey extends AKey {
    /** A command reached a key that is not connected and opened. */
    public static class NotAccessException extends Exception {
        public NotAccessException(String message) {
            super(message);
        }
    }

    /** Hears what the key does: it disconnects, its link fails, or its button is pressed. */
    public static class ABKeyListener {
        public void onDisconnected() {
        }

        public void onException() {
        }

        public void onKeyDown() {
        }
    }

    protected final BleKeyLink link;
    private final String path;
    private volatile boolean opened;

    protected BaseABKey(String path) {
        this.path = path;
        this.link = new BleKeyLink(path);
        setType("akey.bt");
    }

    /** The key talks Bluetooth LE, so a phone without it cannot use one. */
    public static boolean isSupportABKey(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Computes the MD5 (hex) of the firmware file and keeps it on the firmware. */
    public static void getMD5(FirmwareInfo firmware) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(firmware.getFilePath())) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
        firmware.setMd5(sb.toString());
    }

    /** The key's Bluetooth address. */
    public String getPath() {
        return path;
    }

    public boolean isConnected() {
        return link.isConnected();
    }

    /** Whether the key is connected and opened, so that it takes commands. */
    public boolean isCanAccess() {
        return opened && link.isConnected();
    }

    /** Connects and opens the key; true when it takes commands. */
    public boolean open() {
        opened = link.isConnected() || link.connect();
        return opened;
    }

    /** Whether the key was opened before it is bound or otherwise used. */
    public boolean isBindingBeforeInit() {
        return opened;
    }

    protected void close() {
        opened = false;
        link.disconnect();
    }

    protected void checkAccess() throws NotAccessException {
        if (!isCanAccess()) throw new NotAccessException("the key " + path + " is not connected");
    }

    /** Sets the battery level (percent) below which the key warns. */
    public boolean setLowBatteryWarningLimit(int percent) throws NotAccessException {
        checkAccess();
        return link.writeLowBatteryLimit(percent);
    }

    /** Binds the key to the account with the passcode's MD5; false when the key refuses. */
    public boolean bind(String account, String passcodeMd5) throws NotAccessException {
        checkAccess();
        return link.bind(account, passcodeMd5);
    }

    /** Whether the key keeps the passcode of this MD5. */
    public boolean checkPasscode(String passcodeMd5) throws NotAccessException {
        checkAccess();
        return link.checkPasscode(passcodeMd5);
    }

    /** Sets the passcode (its MD5) and its state on the account's key. */
    public boolean writePasscode(String account, String passcodeMd5, String state) throws NotAccessException {
        checkAccess();
        return link.writePasscode(account, passcodeMd5, state);
    }

    /**
     * The key encrypts, for the group, the text, the quoted text and the quoted head (base64);
     * a part that is null stays null.
     */
    public String[] encryptForGroup(String group, String text, String refBody, byte[] refHead) throws NotAccessException {
        checkAccess();
        String head = refHead == null ? null : android.util.Base64.encodeToString(refHead, android.util.Base64.NO_WRAP);
        return new String[]{link.encryptForGroup(group, text), link.encryptForGroup(group, refBody), link.encryptForGroup(group, head)};
    }

    /** Unbinds the key; false when the passcode's MD5 is not the one it keeps. */
    public boolean unbind(String passcodeMd5) throws NotAccessException {
        checkAccess();
        return link.unbind(passcodeMd5);
    }
}
