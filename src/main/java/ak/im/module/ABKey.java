package ak.im.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A Bluetooth hardware key found nearby: its signal, what it reports about itself, and the
 * listeners of its disconnects, link failures and button presses.
 */
public class ABKey extends BaseABKey implements Comparable<ABKey> {
    private final BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
    private volatile int rssi;
    private ABKeyListener disconnectedListener;
    private ABKeyListener reconnectionExceptionListener;
    private ABKeyListener keyListener;

    public ABKey(String path) {
        super(path);
        setName(path);
        rssi = link.readRssi();
    }

    /** The signal strength (dBm) when the key was last seen. */
    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    public void setOnABKeyDisconnectedListener(ABKeyListener listener) {
        disconnectedListener = listener;
    }

    public void setOnReconnectionExceptionListener(ABKeyListener listener) {
        reconnectionExceptionListener = listener;
    }

    public void setOnKeyListener(ABKeyListener listener) {
        keyListener = listener;
    }

    /** Drops the link; the disconnect listener hears of it when notify is set. */
    public void disconnectABKey(boolean notify) {
        close();
        ABKeyListener l = disconnectedListener;
        if (notify && l != null) l.onDisconnected();
    }

    /** The link failed: it is dropped and the listener hears of it. */
    public void onLinkException() {
        close();
        ABKeyListener l = reconnectionExceptionListener;
        if (l != null) l.onException();
    }

    /** The key's button was pressed: the listener and the screen waiting for it hear it. */
    public void onKeyDown() {
        ABKeyListener l = keyListener;
        if (l != null) l.onKeyDown();
        android.content.Context ctx = app.im.ContextBroadcaster.get();
        if (ctx != null) ctx.sendBroadcast(new android.content.Intent(ak.im.blue.activity.ABKeyKeyInputActivity.actionKeyDown));
    }

    /** Connects and opens the key, hears its button and reads what it reports about itself. */
    @Override
    public boolean open() {
        if (!super.open()) return false;
        link.setOnButtonListener(this::onKeyDown);
        String[] info = link.readDeviceInfo();
        if (info != null) {
            bleDeviceInfo.setSystemId(info[0]);
            bleDeviceInfo.setReported(info[1], info[2], info[2], info[3]);
        }
        return true;
    }

    /** Reads the battery level into the device info; true when the key reported one. */
    public boolean lookBatteryLevel() throws NotAccessException {
        checkAccess();
        int level = link.readBatteryLevel();
        if (level < 0) return false;
        bleDeviceInfo.setBatteryLevel(level);
        return true;
    }

    /** Renames the key; true when the key took the name. */
    public boolean setDivceName(String name) throws NotAccessException {
        checkAccess();
        boolean ok = link.writeDeviceName(name);
        if (ok) bleDeviceInfo.setSystemId(name);
        return ok;
    }

    /** Makes the key beep so that it can be found; true when it did. */
    public boolean lookFor() throws NotAccessException {
        checkAccess();
        return link.alert();
    }

    /** Writes the firmware to the key; true when the key took it. */
    public boolean updateFirmware(FirmwareInfo firmware) throws NotAccessException {
        checkAccess();
        return link.writeFirmware(firmware.getFilePath(), firmware.getMd5(), firmware.getVersion());
    }

    /** Stronger signals first. */
    @Override
    public int compareTo(ABKey other) {
        return Integer.compare(other.rssi, rssi);
    }

    /**
     * Tells that the account is bound to another Bluetooth key, which must be used (or reset)
     * to unbind it.
     */
    public static AlertDialog showUnbindingAlertDialog(Activity activity, DialogInterface.OnDismissListener onDismiss,
                                                       DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(app.im.R.string.abkey_unbind_other_title)
                .setMessage(app.im.R.string.abkey_unbind_other_hint)
                .setPositiveButton(app.im.R.string.ok, (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.setOnCancelListener(onCancel);
        dialog.show();
        return dialog;
    }
}
