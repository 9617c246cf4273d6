/*
 * Shows one Bluetooth key's details (battery, serial number, path, capacity, firmware revision,
 * name) and lets the user bind or unbind it, locate it, rename it and update its firmware. Most
 * taps are deferred as message 112 to messageHandler, which runs the chosen action. Binding work
 * goes through runWhenConnected, which opens the key if needed and then starts key-input or
 * passcode screens; their results come back in onActivityResult. A BatteryUpdateThread polls the
 * key every 20 seconds and refreshes the views on the UI thread. The running flag marks a user
 * operation in progress, and a disconnect finishes the screen only while it is false.
 */
package ak.im.ui.activity.settings;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.activity.ABKeyUpdateHintActivity;
import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.BleDeviceInfo;
import ak.im.module.FirmwareInfo;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager.ConnectionHolder;
import ak.im.ui.activity.ActivitySupport;
import im.ui.view.CommonDialog;
import im.ui.view.EditTextDialog;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import app.event.DisconnectEvent;

import callback.ConnectedAction;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ak.im.blue.firmware.FirmwareDownloader;
import app.task.FirmwareUpdateTask;
import ak.im.blue.firmware.FirmwareVersionCheckTask;
import ak.im.blue.firmware.DownloadCompleteListener;
import ak.im.blue.firmware.UpdateRequestCallback;
import ak.im.blue.firmware.UpdateCheckResult;
import ak.im.blue.firmware.FirmwareDownloadInfo;
import ak.im.blue.firmware.McuModule;

import org.greenrobot.eventbus.EventBus;

import ak.im.blue.firmware.Md5Checker;

import app.task.LookForTask;
import app.task.OpenAKeyTask;
import app.task.VerifyPasscodeTask;
import app.task.ActivatePasscodeTask;

import activation.PasscodeResultListener;

import callback.UnbindResultListener;

public class ABKeySettingActivity extends ActivitySupport {
    private TextView batteryLevelText;
    private TextView serialNumberText;
    private TextView macText;
    private TextView capacityText;
    private TextView firmwareText;
    private TextView isBindText;
    private TextView nameText;
    private TextView bindStateText;
    private TextView titleBackView;
    private View bindView;
    private View lookForView;
    private View updateView;
    private ABKey abKey;
    private ProgressDialog downloadDialog;
    private ProgressDialog connectingDialog;
    private McuModule mcuModule;
    private FirmwareVersionCheckTask updateTask;
    /**
     * Broadcast action that makes actionReceiver re-fetch the key from AKeyManager and redraw the
     * views; the shared suffix from BroadcastActions is appended to the base name.
     */
    public static final String ACTION_UPDATE_BINDED_INIT = "update_binded_init" + BroadcastActions.ACTION_SUFFIX;
    /**
     * Read and written only through the synchronized isABKeyRuning/setIsABKeyRuning. It is set
     * before each user operation and cleared in that operation's callback and in onResume;
     * handleDisconnect finishes the activity only when it is false.
     */
    private boolean running = false;
    /**
     * Lets onDestroy unregister only when registerActionReceiver ran, for example not when
     * onCreate returned early because the key was missing.
     */
    private boolean receiverRegistered = false;
    private BatteryUpdateThread batteryThread;
    private ABKeyListener keyListener = new ABKeyListener();
    /**
     * Dialogs keyed by their hashCode so onDestroy can dismiss every open one. It stays null until
     * onCreate creates it and is set back to null by dismissAllDialogs, and trackDialog ignores
     * dialogs while it is null.
     */
    private SparseArray dialogs;

    /**
     * Kept so a second showUnbindDialog call can close the dialog from the first call before
     * showing a new one.
     */
    private AlertDialog unbindDialog;

    /**
     * Records a dialog for dismissal in onDestroy; it does nothing for a null dialog or while the
     * map does not exist.
     */
    private void trackDialog(Dialog dialog) {
        if (dialogs == null || dialog == null) {
            return;
        }
        dialogs.put(dialog.hashCode(), dialog);
    }

    /**
     * Receives the outcome of the FirmwareVersionCheckTask started in checkFirmwareVersion. It
     * closes the connecting dialog first, and any failure of that dismiss is ignored so the result
     * is still handled.
     */
    private final UpdateRequestCallback updateRequestListener = new UpdateRequestCallback() {
        @Override
        public void onRequestComplete(List<UpdateCheckResult> resultList) {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                try {
                    connectingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }

            // Only the first result is used; a null element reaches handleUpdateResult, which
            // treats it as result code -1.
            UpdateCheckResult oneAKey = resultList.get(0);
            handleUpdateResult(oneAKey);
        }
    };


    /**
     * Runs the deferred click actions (what 112, obj is the tapped view id) and the rename
     * rollback (what 113, obj is the previous name). The same handler is given to the firmware
     * downloader and the version-check task. Messages that arrive after finish() are dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                Log.i("ABKeySettingActivity", "isFinishing");
                return;
            }
            switch (msg.what) {
                case 112:
                    Integer result = (Integer) msg.obj;
                    if (result == R.id.abkey_bind) {
                        startBinding();
                    } else if (result == R.id.abkey_update) {
                        // The hardware revision in the device info becomes the current version
                        // sent in the firmware check, so the update starts only when that info
                        // exists and the key has finished its binding init.
                        BleDeviceInfo di = abKey.getBleDeviceInfo();
                        if (checkBindingInit() && di != null) {
                            showConnectingDialog();
                            checkFirmwareVersion(di);
                        }
                    } else if (result == R.id.abkey_lookfor) {
                        if (checkBindingInit()) {
                            // Marks the operation as running so a disconnect during the locate
                            // task does not finish the screen at once. The callback clears the
                            // flag unless finishIfAKeyMissing has already finished the activity.
                            setIsABKeyRuning(true);
                            new LookForTask(context, abKey, new UnbindResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (!finishIfAKeyMissing()) {
                                        setIsABKeyRuning(false);
                                    }
                                }
                            }).exec();
                        }
                    } else if (result == R.id.abkey_name) {
                        if (checkBindingInit()) {
                            setIsABKeyRuning(true);
                            showRenameDialog();
                        }
                    }
                    break;
                case 113:
                    // restore the previous name after a failed rename
                    String oldSystemId = (String) msg.obj;
                    // Rolls back both the model and the label that renameDevice changed before it
                    // wrote to the device.
                    abKey.getBleDeviceInfo().setSystemId(oldSystemId);
                    nameText.setText(oldSystemId);
                    Toast.makeText(context, R.string.abkey_setname_failure, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_BINDED_INIT.equals(action)) {
                Log.i("ABKeySettingActivity", "ACTION_UPDATE_BINDED_INIT");
                // Re-fetches the key before refreshView so the binding check and device info use
                // the instance AKeyManager now holds.
                reloadAKey();
                refreshView();
            } else if (BroadcastActions.ACTION_FINISH_ACTIVITY.equals(action)) {
                finish();
            } else {
                Log.i("ABKeySettingActivity", "rec other broadcast action :" + action);
            }
        }
    };

    /**
     * Chooses a flow from judgeAKeyBinding. Type 3 opens the key and starts key input with request
     * 78, which onActivityResult answers with the binding dialog. Type 2 goes down an unbinding
     * path. Any other type, including 1 (bound to this key), needs a finished init and then asks
     * for a passcode (request 40) or key input (request 80). Example: type 1 with the passcode
     * switch off starts key input 80, and its result opens showUnbindDialog with the returned
     * passcode.
     */
    private void startBinding() {
        int type = AKeyManager.getInstance().judgeAKeyBinding(abKey);
        setIsABKeyRuning(true);
        if (type == 3) {
            runWhenConnected(new ConnectedAction() {
                @Override
                public void run() {
                    ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 78, null, abKey);
                }
            });
        } else if (type == 2) {
            AKey binKeyedAKey = AKeyManager.getInstance().getWorkingAKey();
            String type1 = binKeyedAKey == null ? null : binKeyedAKey.getType();
            // The manager's unbinding dialog is used only when the working key's type is not
            // "akey.bt" and no ABKey is bound; otherwise ABKey's own static dialog handles the
            // unbinding.
            if(!"akey.bt".equals(type1) && !AKeyManager.getInstance().isBindABKey()) {
                if (AKeyManager.getInstance().isPasscodeSwitchOn())
                    showPasscodeInputView(43, 1);
                else
                    AKeyManager.getInstance().showUnbindingAlertDialog(context, StringUtils.getDefaultPasscode(), new UnbindResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            refreshView();
                            finishIfAKeyMissing();
                            setIsABKeyRuning(false);
                        }
                    }, 1);
            }
            else
                ABKey.showUnbindingAlertDialog(this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                });
        } else {
            // Leaving here shows the init hint toast; the running flag set above stays true until
            // the next onResume.
            if (!checkBindingInit())
                return;
            if (AKeyManager.getInstance().isPasscodeSwitchOn())
                runWhenConnected(new ConnectedAction() {
                    @Override
                    public void run() {
                        showPasscodeInputView(40, 256);
                    }
                });
            else
                runWhenConnected(new ConnectedAction() {
                    @Override
                    public void run() {
                        ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, null, abKey);
                    }
                });
        }
    }

    /**
     * Checks that the manager returned an ABKey; a null key also fails the instanceof test. On
     * failure it shows a toast and finishes, and the caller must stop its setup.
     */
    private boolean ensureAbKey(AKey aKey) {
        if (aKey == null || !(aKey instanceof ABKey)) {
            showToast(R.string.akey_no_office);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Returns whether the key has completed its binding init; the hint toast is posted to the UI
     * thread, so this can run on any thread.
     */
    private boolean checkBindingInit() {
        if (!abKey.isBindingBeforeInit()) {
            showToastOnUiThread(ResourceUtils.getString(context, R.string.abkey_initing_hint));
            return false;
        }
        return true;

    }

    /**
     * Compares the file's digest with the expected MD5 string; an IOException while reading is
     * logged and counts as a mismatch.
     */
    private boolean verifyMd5(String filePath, String md5) {

        try {
            return Md5Checker.checkMD5(md5, new File(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the cached battery reading in the device info, if there is one, so a stale level is
     * not reused.
     */
    private void clearBatteryLevel() {
        BleDeviceInfo bdi = abKey == null ? null : abKey.getBleDeviceInfo();
        if (bdi != null) {
            bdi.clearBatteryLevel();
        }
    }

    /**
     * Stops the poller and drops the reference. A Thread can be started only once, so
     * startBatteryThread must build a new one afterwards.
     */
    private void stopBatteryThread() {
        if (batteryThread != null) {
            batteryThread.destroy();
            Log.i("ABKeySettingActivity", "destroyBatteryThread");
            batteryThread = null;
        }
    }

    /**
     * Dismisses every tracked dialog that is still showing, then nulls the map so later
     * trackDialog calls do nothing.
     */
    private void dismissAllDialogs() {
        if (dialogs == null) return;
        int size = dialogs.size();
        for (int i = 0; i < size; i++) {
            Dialog v = (Dialog) dialogs.valueAt(i);
            if (v != null && v.isShowing()) {
                v.dismiss();
            }
        }
        dialogs = null;
    }

    /**
     * A null module means the download or its checks failed, so only an error toast is shown.
     * Otherwise the battery poller and the manager's ABKey thread and handler are stopped before
     * FirmwareUpdateTask runs, and the callback re-creates the manager's thread and handler in
     * both outcomes.
     */
    private void startFirmwareUpdate(FirmwareInfo fileModule) {
        if (fileModule == null) {
            showToast(R.string.abkey_update_down_firmware_error);
        } else {
            stopBatteryThread();
            AKeyManager.getInstance().destroyABKeyThreadAndHandler();
            new FirmwareUpdateTask(ABKeySettingActivity.this, abKey, new UnbindResultListener() {
                @Override
                public void onResult(boolean result) {
                    // On success the key is closed and the update hint screen replaces this one.
                    // On failure polling starts again, but only if the key is still bound to this
                    // account.
                    if (result) {
                        AKeyManager.getInstance().closeABKey();
                        ABKeyUpdateHintActivity.start(context);
                        finish();
                    } else {
                        stopBatteryThread();
                        startBatteryThreadIfBound();
                    }
                    AKeyManager.getInstance().initABKeyThreadAndHandler();
                }
            }).exec(fileModule);
        }
    }

    /**
     * Saves the file under a name guessed from the URL's last path segment in the firmware folder
     * from FileUtil. When the download finishes, the completion callback checks the MD5, builds a
     * FirmwareInfo and passes it on; any failure passes null to startFirmwareUpdate, which shows
     * an error.
     */
    private void downloadFirmware(FirmwareDownloadInfo info) {
        String file = URLUtil.guessFileName(info.getUrl(), null, null);
        final String savePath = FileUtil.genFirmwareSavePath(file);
        FirmwareDownloader downloader = new FirmwareDownloader(info.getUrl(), savePath);
        downloader.setHandler(messageHandler);
        downloader.setOnDownloadCompleteListener(new DownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean result) {
                String md5 = info.getMd5();
                FirmwareInfo fileModule = null;
                // A failed download skips the MD5 check because of the short-circuit, so both
                // cases reach the else branch below.
                if (result && verifyMd5(savePath, md5)) {
                    FirmwareInfo fileModule11 = new FirmwareInfo();
                    fileModule11.setFilePath(savePath);
                    fileModule11.setVersion(info.getVersion());
                    try {
                        BaseABKey.getMD5(fileModule11);
                        // Assigned only after BaseABKey.getMD5 succeeds, so a
                        // NoSuchAlgorithmException or IOException leaves fileModule null.
                        fileModule = fileModule11;
                        fileModule.setType("");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("ABKeySettingActivity", "md5 no ok！");
                }
                // The progress dialog is closed on both success and failure before the update step
                // runs.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                startFirmwareUpdate(fileModule);
            }
        });
        downloader.start();
    }

    /**
     * Puts the device's hardware revision into the shared mcuModule as its current version, then
     * starts the check task. The task is kept in updateTask so cancelling the connecting dialog or
     * onDestroy can stop it. The result arrives in updateRequestListener.
     */
    private void checkFirmwareVersion(BleDeviceInfo di) {
        if (di == null) {
            Log.w("ABKeySettingActivity", "BleDeviceInfo is  null");
            return;
        }
        Log.w("ABKeySettingActivity", "BleDeviceInfo is  null" + di.getHardwareRevision());
        mcuModule.setCurrent_version(di.getHardwareRevision());
        updateTask = new FirmwareVersionCheckTask(mcuModule);
        updateTask.setHandler(messageHandler);
        updateTask.setOnCompleteListener(updateRequestListener);
        updateTask.start();
    }


    /**
     * One instance handles the key's disconnect, reconnection-exception and key events (see
     * registerKeyListeners), and both failure callbacks end in handleDisconnect.
     */
    private class ABKeyListener extends BaseABKey.ABKeyListener {
        @Override
        public void onDisconnected() {
            handleDisconnect(DISCONNECT);
        }

        @Override
        public void onException() {
            handleDisconnect(EXCEPTION);
        }
    }

    /**
     * Type codes passed to handleDisconnect; they pick the toast text and the broadcast sent to
     * the key-input screen.
     */
    private final static int DISCONNECT = 1;
    private final static int EXCEPTION = 0;

    /**
     * Puts the key's path on the blacklist, removes it from AKeyManager and announces the deletion
     * before telling other screens. If an operation is running the screen stays open, and that
     * operation's callback later calls finishIfAKeyMissing.
     */
    private void handleDisconnect(int type) {
        Log.e("ABKeySettingActivity", "handleExceptionOrDisconnect type is " + type);
        AKeyManager.getInstance().addBlackList(abKey.getPath());
        AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
        AKeyManager.getInstance().delAKey(abKey.getPath());
        sendBroadcast(new Intent(BroadcastActions.ACTION_ABKEY_DELETED));
        String toastText = null;
        // Stays empty only for a type other than the two constants; both call sites pass one of
        // them.
        String broadcast = "";
        switch (type) {
            case DISCONNECT:
                toastText = ResourceUtils.getString(context, R.string.abkey_disconnected);
                broadcast = ABKeyKeyInputActivity.actionStateDisconnect;
                break;
            case EXCEPTION:
                toastText = ResourceUtils.getString(context, R.string.abkey_reconnection_exception);
                broadcast = ABKeyKeyInputActivity.actionAbkeyReconnectionException;
        }
        stopBatteryThread();
        // Lets an open ABKeyKeyInputActivity react to either the disconnect or the reconnection
        // failure.
        sendBroadcast(new Intent(broadcast));
        EventBus.getDefault().post(new DisconnectEvent());
        showToastOnUiThread(toastText);
        if (!isABKeyRuning())
            finish();
    }

    /**
     * A null result is replaced by code -1, which does nothing. Code 0 with download info shows
     * the progress dialog and starts the download; code 0 without info does nothing. Codes 1 and 2
     * show their hints through the UI thread, and any other code shows the up-to-date hint
     * directly.
     */
    private void handleUpdateResult(UpdateCheckResult result) {
        if (result == null) {
            result = new UpdateCheckResult();
            result.setResult_code(-1);
            Log.w("ABKeySettingActivity", "handleRequestResults in results is null!");
        }
        switch (result.getResult_code()) {
            case -1:
                break;
            case 0:
                FirmwareDownloadInfo info = result.getInfo();
                if (info == null)
                    break;
                showDownloadProgress();
                downloadFirmware(info);
                break;
            case 1:
                showToastOnUiThread(ResourceUtils.getString(context, R.string.abkey_update_is_new));
                break;
            case 2:
                showToastOnUiThread(ResourceUtils.getString(context, R.string.abkey_update_is_support_new));
                break;
            default:
                showToast(R.string.abkey_update_is_new);
        }
    }

    /**
     * Blanks the device-info labels, but not the bind status labels.
     */
    private void clearInfoViews() {
        batteryLevelText.setText("");
        serialNumberText.setText("");
        macText.setText("");
        capacityText.setText("");
        firmwareText.setText("");
        nameText.setText("");
    }

    /**
     * Finishes when AKeyManager no longer holds this key's path and returns true then; callers use
     * that result to skip clearing the running flag.
     */
    private boolean finishIfAKeyMissing() {
        if (AKeyManager.getInstance().getAKey(abKey.getPath()) == null) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * The same listener is attached for all three events; runWhenConnected attaches it again after
     * it opens the key.
     */
    private void registerKeyListeners() {
        abKey.setOnABKeyDisconnectedListener(keyListener);
        abKey.setOnReconnectionExceptionListener(keyListener);
        abKey.setOnKeyListener(keyListener);
    }

    private void startBatteryThreadIfBound() {
        if (isBoundToSameAKey()) {
            startBatteryThread();
        }
    }

    /**
     * Binding type 1 is the case where the key is bound and is the same key; every other type
     * counts as not bound to it.
     */
    private boolean isBoundToSameAKey() {
        if (AKeyManager.getInstance().judgeAKeyBinding(abKey) == 1) {
            Log.e("ABKeySettingActivity", "CASE_BINDED_AND_AKEY_SAME");
            return true;
        } else {
            Log.e("ABKeySettingActivity", "no same!");
            return false;
        }
    }

    /**
     * Code 3 means an empty or blank name (toast), code 2 means more than 8 bytes in the platform
     * charset (error dialog), and code 1 accepts the name. Example: "abc" is 3 bytes and is
     * accepted, but three characters that each take 3 bytes in UTF-8 make 9 bytes and are
     * rejected, even though the input field allows 8 characters.
     */
    private void renameDevice(final String name) {
        if (name == null) {
            return;
        }

        int result = 1;
        if (name.trim().isEmpty()) {
            result = 3;
        } else if (name.getBytes().length > 8) {
            result = 2;
        }

        switch (result) {
            case 1:
                // Optimistic update: the model and label change at once, and a background thread
                // writes the name to the device. A false result or an exception posts message 113
                // with the label's old text so the handler can restore it.
                String oldName = nameText.getText().toString();
                abKey.getBleDeviceInfo().setSystemId(name);
                nameText.setText(name);
                new Thread() {
                    public void run() {
                        boolean result = false;
                        try {
                            result = abKey.setDivceName(name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!result) {
                            messageHandler.sendMessage(messageHandler.obtainMessage(113, oldName));
                        }
                    }
                }.start();
                break;
            case 2:
                showRenameError();
                break;
            case 3:
                Toast.makeText(this, getResources().getString(R.string.abkey_modifydevicename_error_2), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Switches the title bar colour and the back button selector between the secure and non-secure
     * styles, based on AKeyManager.isSecurity.
     */
    private void updateTitleColor() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void registerActionReceiver() {
        // Set before registering so unregisterActionReceiver knows a receiver exists.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_BINDED_INIT);
        filter.addAction(BroadcastActions.ACTION_FINISH_ACTIVITY);
        GardeRexUtils.registerNewReceiver(this, actionReceiver, filter);
    }

    /**
     * Does nothing when the key is no longer in AKeyManager, and then the running flag is not
     * cleared here. An initialised key runs the action at once. Otherwise OpenAKeyTask opens the
     * key first: success reattaches the listener and runs the action, and failure disconnects the
     * key and clears the running flag.
     */
    private void runWhenConnected(ConnectedAction action) {
        if (AKeyManager.getInstance().getAKey(abKey.getPath()) == null)
            return;
        if (abKey.isBindingBeforeInit()) {
            action.run();
        } else {
            new OpenAKeyTask(this, abKey, new UnbindResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        abKey.setOnABKeyDisconnectedListener(keyListener);
                        abKey.setOnReconnectionExceptionListener(keyListener);
                        abKey.setOnKeyListener(keyListener);
                        action.run();
                    } else {
                        Log.e("BluetoothBleService", "ABKeySettingActivity open error  disconnectABKey");
                        abKey.disconnectABKey(false);
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                }
            }).exec();
        }
    }

    /**
     * Looks up the views and wires the taps. Every tap except back removes any pending message 112
     * and posts a new one 1000 ms later, so taps within a second collapse into the last one.
     * Example: tapping bind, then update 500 ms later, runs only update at about 1500 ms.
     */
    private void init() {
        nameText = (TextView) findViewById(R.id.abkey_name);
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        bindStateText = (TextView) findViewById(R.id.abkey_bind_name);
        batteryLevelText = (TextView) findViewById(R.id.abkey_batterylevel_name);
        serialNumberText = (TextView) findViewById(R.id.abkey_sn_name);
        macText = (TextView) findViewById(R.id.abkey_mac_tv);
        capacityText = (TextView) findViewById(R.id.abkey_tf_capacity_name);
        firmwareText = (TextView) findViewById(R.id.abkey_firmwareversion_name);
        isBindText = (TextView) findViewById(R.id.abkey_isbind_name);
        bindView = findViewById(R.id.abkey_bind);
        lookForView = findViewById(R.id.abkey_lookfor);
        updateView = findViewById(R.id.abkey_update);
        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Binding needs a working server connection; the locate, update and rename taps
                // instead need the key to be bound to this account.
                if(!ConnectionHolder.getInstance().isEffective()) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.net_err_op_failed));
                    return;
                }
                messageHandler.removeMessages(112);
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(112, R.id.abkey_bind), 1000);
            }
        });
        lookForView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBoundToSameAKey()) {
                    messageHandler.removeMessages(112);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(112, R.id.abkey_lookfor), 1000);
                } else {
                    Toast.makeText(context, ResourceUtils.getString(context, R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBoundToSameAKey()) {
                    messageHandler.removeMessages(112);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(112, R.id.abkey_update), 1000);
                } else {
                    Toast.makeText(context, ResourceUtils.getString(context, R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ABKeySettingActivity.this.finish();
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBoundToSameAKey()) {
                    messageHandler.removeMessages(112);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(112, R.id.abkey_name), 1000);
                } else {
                    Toast.makeText(context, ResourceUtils.getString(context, R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * In the bound state the action label shows the unbind text and the status shows bound, and
     * then the device info is filled in.
     */
    private void showBoundViews() {
        bindStateText.setText(ResourceUtils.getString(context, R.string.akey_unbind));
        isBindText.setText(ResourceUtils.getString(context, R.string.is_bind));
        refreshDeviceInfo();
    }

    /**
     * Not cancellable; it is closed only by the download completion callback.
     */
    private void showDownloadProgress() {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.setMessage(ResourceUtils.getString(context, R.string.abkey_update_downing_firmware));
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        trackDialog(downloadDialog);
        // Auto-size adaptation is turned off for the activity before the dialog is shown.
        if(context instanceof Activity) {
            AutoSizeUtils.cancelAutoSize((Activity) context);
        }
        downloadDialog.show();
    }

    /**
     * This dialog can be cancelled; cancelling it stops the version-check task so no result comes
     * back. A result that does arrive closes it in updateRequestListener.
     */
    private void showConnectingDialog() {
        connectingDialog = new ProgressDialog(context);
        connectingDialog.setMessage("");
        connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                destroyUpdateTask();
            }
        });
        trackDialog(connectingDialog);
        if(context instanceof Activity) {
            AutoSizeUtils.cancelAutoSize((Activity) context);
        }
        connectingDialog.show();
    }

    /**
     * Without device info all labels are blanked. The battery label is set only when
     * getBatteryLevelCount returns 1 or 3; in other cases it keeps its previous text. The int cast
     * drops any fractional part, so a level of 87.9 shows as "87%".
     */
    private void refreshDeviceInfo() {
        BleDeviceInfo info = abKey.getBleDeviceInfo();
        if (info == null) {
            clearInfoViews();
            return;
        }
        int type = info.getBatteryLevelCount();
        if (type == 1 || type == 3) {
            String batteryLevelStr = (int) info.getBatteryLevel() + "%";
            batteryLevelText.setText(batteryLevelStr);
        }
        serialNumberText.setText(info.getSerialNumber());
        macText.setText(abKey.getPath());
        // The capacity value is formatted into the localized capacity string resource.
        String capacityStr = String.format(ResourceUtils.getString(context, R.string.capacity), info.getCapacity());
        capacityText.setText(capacityStr);
        firmwareText.setText(info.getFirmwareRevision());
        String systemId = info.getSystemId();
        // The system id "ABKEY" is shown as the localized default name; any other id is shown as
        // it is.
        String displayName = "ABKEY".equals(systemId) ? ResourceUtils
                .getString(context, R.string.abkey_default_name) : systemId;
        nameText.setText(displayName);
        Log.i("ABKeySettingActivity", "SoftwareRevision is:" + info.getSoftwareRevision());
        Log.i("ABKeySettingActivity", "HardwareRevision is:" + info.getHardwareRevision());
    }

    /**
     * The buttons are ordered cancel then ok, so SECOND_BUTTON_ID is ok. Both buttons dismiss the
     * dialog and clear the running flag unless the key has disappeared. The input is limited to 8
     * characters on one line, and renameDevice also checks the byte length.
     */
    private void showRenameDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setTitle(R.string.abkey_modifydevicename);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtons(new int[]{R.string.cancel, R.string.ok}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == CommonDialog.SECOND_BUTTON_ID) {
                    dialog.dismiss();
                    if (finishIfAKeyMissing()) {
                        return;
                    }
                    setIsABKeyRuning(false);
                    String name = dialog.getInputText();
                    renameDevice(name);
                } else if (id == CommonDialog.FIRST_BUTTON_ID) {
                    dialog.dismiss();
                    if (!finishIfAKeyMissing()) {
                        setIsABKeyRuning(false);
                    }
                }
            }
        });
        dialog.setMaxInputLength(8);
        dialog.setMaxInputLines(1);
        // Showing a dialog for an activity that is already finishing is avoided; the dialog is
        // tracked only when it is actually shown.
        if (!isFinishing()) {
            trackDialog(dialog);
            dialog.show();
        }
    }

    /**
     * A one-button dialog shown when a name is longer than 8 bytes.
     */
    private void showRenameError() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(R.string.abkey_modifydevicename);
        dialog.setContent(R.string.abkey_modifydevicename_error_1);
        dialog.setButtons(new int[]{R.string.ok},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == CommonDialog.FIRST_BUTTON_ID) {
                            dialog.dismiss();
                        }
                    }
                });
        trackDialog(dialog);
        dialog.show();
    }

    /**
     * The action label shows the bind text and the status shows unbound, and the device info is
     * blanked.
     */
    private void showUnboundViews() {
        bindStateText.setText(ResourceUtils.getString(context, R.string.akey_bind));
        isBindText.setText(ResourceUtils.getString(context, R.string.not_bind));
        clearInfoViews();
    }

    /**
     * Synchronized so only one unbind dialog exists at a time. The view is refreshed only after a
     * successful unbind, but the missing-key check and clearing the running flag happen in both
     * outcomes. 256 is passed on to the manager's dialog.
     */
    private synchronized void showUnbindDialog(String passcode) {
        if (unbindDialog != null && unbindDialog.isShowing())
            unbindDialog.dismiss();
        unbindDialog = AKeyManager.getInstance().showUnbindingAlertDialog(this, passcode,
                new UnbindResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result)
                            refreshView();
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                }, 256);
    }

    /**
     * Creates the thread when none exists and starts it only while it is in state NEW, so repeated
     * calls do not throw IllegalThreadStateException.
     */
    private void startBatteryThread() {
        if (batteryThread == null) {
            batteryThread = new BatteryUpdateThread();
        }
        if (batteryThread != null && Thread.State.NEW.equals(batteryThread.getState())) {
            batteryThread.start();
        }
    }

    /**
     * Polling is stopped when the key is not bound to this account, so a started poller runs only
     * while the key is bound.
     */
    private void refreshView() {
        if (isBoundToSameAKey()) {
            showBoundViews();
        } else {
            stopBatteryThread();
            showUnboundViews();
        }
        updateTitleColor();
    }

    /**
     * Stops the version-check task if one was started.
     */
    private void destroyUpdateTask() {
        if (updateTask != null) {
            updateTask.destroy();
        }
    }

    /**
     * Starts PasscodeActivity with the verify type in the extra "verify_type_key"; the request
     * code selects the branch in onActivityResult.
     */
    private void showPasscodeInputView(int requestCode, int passcodeVerifyTypeResultReceiveCode) {
        Intent inputIntent = new Intent(this, PasscodeActivity.class);
        inputIntent.putExtra("verify_type_key", passcodeVerifyTypeResultReceiveCode);
        startActivityForResult(inputIntent, requestCode);
    }

    /**
     * Shows the toast directly, so it must be called on the UI thread; showToastOnUiThread is the
     * variant for other threads.
     */
    private void showToast(int stringId) {
        Toast.makeText(context,stringId,Toast.LENGTH_SHORT).show();
    }

    private void showToastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ABKeySettingActivity.this.context, text, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * The flag is never reset here, so this relies on being called once, from onDestroy.
     */
    private void unregisterActionReceiver() {
        if (receiverRegistered)
            unregisterReceiver(actionReceiver);
    }

    /**
     * Switches to AKeyManager's current instance for the same path when it is an ABKey; otherwise
     * the old reference is kept. The battery thread calls this on every poll.
     */
    private void reloadAKey() {
        AKey ak = AKeyManager.getInstance().getAKey(abKey.getPath());
        if (ak != null && ak instanceof ABKey) {
            abKey = (ABKey) ak;
        }
    }

    public synchronized boolean isABKeyRuning() {
        return running;
    }

   
    /**
     * The passcode comes from the "passcode" extra, or is empty when no data came back. -1 is
     * RESULT_OK, and its request code picks the next step. A cancel clears the running flag and,
     * for key input 78 on a key that is still unbound, disconnects the key.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.e("ABKeySettingActivity", "requestCode" + requestCode + "resultCode " + resultCode);

        String passcode = data == null ? "" : data.getStringExtra("passcode");
        if (-1 == resultCode) {
            switch (requestCode) {
                // 通过口令绑定
                case 78:
                    Log.d("ABKeySettingActivity", "not bind.");
                    // On success polling starts and the views switch to the bound state; on
                    // failure the key is disconnected. In both cases the screen finishes if the
                    // key is gone.
                    AKeyManager.getInstance().showBindingAlertDialog(this, abKey,
                            new UnbindResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if(result) {
                                        startBatteryThread();
                                        refreshView();
                                    } else {
                                        Log.e("BluetoothBleService", "ABKeySettingActivity disconnectABKey");
                                        abKey.disconnectABKey(false);
                                    }
                                    finishIfAKeyMissing();
                                    setIsABKeyRuning(false);
                                }
                            });
                    break;
                case 40:
                    Log.i("ABKeySettingActivity", "verify this verify passcode");
                    final String passcodeValue = passcode;
                    // Result 3 continues with key input 80, carrying the typed passcode. Results 1
                    // and 2 only show a failure toast, and any other result does nothing.
                    new ActivatePasscodeTask(context, "akey.passcode.binding", new PasscodeResultListener() {
                        @Override
                        public void onResult(int result) {
                            if (finishIfAKeyMissing()) {
                                setIsABKeyRuning(false);
                                return;
                            }
                            switch (result) {
                                case 2:
                                    ABKeySettingActivity.this.getIBaseActivity().showToast(getResources().getString(R.string.varified_passcode_fail_failedconnection));
                                    break;
                                case 1:
                                    ABKeySettingActivity.this.getIBaseActivity().showToast(getResources().getString(R.string.setup_passcode_failed));
                                    break;
                                case 3:
                                    ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, passcodeValue, abKey);
                                    break;
                            }
                        }
                    }).exec(passcode);
                    break;
                case 43:
                    Log.i("ABKeySettingActivity", "verify passcode in result2");
                    // Checks the passcode typed for request 43 (type-2 unbinding), then redraws
                    // and clears the running flag, whatever the result.
                    new VerifyPasscodeTask(this, new UnbindResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            refreshView();
                            finishIfAKeyMissing();
                            setIsABKeyRuning(false);
                        }
                    }).exec(passcode);

                    break;
                case 80:
                    Log.d("ABKeySettingActivity", "unbind dialog in list else branch.");
                    // The passcode may be empty when the key-input screen returned no data.
                    showUnbindDialog(passcode);
            }
        } else {
            if (RESULT_CANCELED == resultCode) {
                // Only the binding request 78 disconnects on cancel, and only when the key did not
                // end up bound to this account.
                if (requestCode == 78 && !isBoundToSameAKey()) {
                    Log.e("BluetoothBleService", "ABKeySettingActivitydisconnectABKey");
                    abKey.disconnectABKey(false);
                }
                finishIfAKeyMissing();
                setIsABKeyRuning(false);
                Log.i("ABKeySettingActivity", "no on key");
            }
            Log.i("ABKeySettingActivity", "other the resultcode is " + resultCode);
        }
    }

    /**
     * The key path comes from the "abkey_key" extra, defaulting to empty. The order matters: the
     * running flag is set and the views are wired before the dialog map, receiver, listeners and
     * battery thread exist. onResume clears the flag afterwards. After an early return the fields
     * stay null, and onDestroy copes with that because dialogs is null and receiverRegistered is
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_settings);
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("abkey_key", "");
        AKey key = AKeyManager.getInstance().getAKey(path);
        if (!ensureAbKey(key)) {
            return;
        }
        abKey = (ABKey) key;
        Log.d("ABKeySettingActivity", "ABKey path is " + path);
        setIsABKeyRuning(true);
        init();
        mcuModule = new McuModule();
        mcuModule.setModule("mcu");
        dialogs = new SparseArray();
        registerActionReceiver();
        registerKeyListeners();
        startBatteryThreadIfBound();
    }

    @Override
    protected void onDestroy() {
        // Pending click messages are removed first, so no deferred action runs during teardown.
        messageHandler.removeCallbacksAndMessages(null);
        destroyUpdateTask();
        clearBatteryLevel();
        stopBatteryThread();
        unregisterActionReceiver();
        dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each resume redraws the binding state, finishes if the key has been removed, and clears
        // any running flag left from an operation that did not clear it.
        super.onResume();
        refreshView();
        finishIfAKeyMissing();
        setIsABKeyRuning(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Synchronized together with isABKeyRuning so the flag is seen the same way by the UI thread
     * and by the task callbacks.
     */
    public synchronized void setIsABKeyRuning(boolean result) {
        running = result;
    }

    /**
     * Polls the battery until destroyed is set. Each round reloads the key and, if it is bound,
     * initialised, connected and lookBatteryLevel succeeds, posts refreshDeviceInfo to the UI
     * thread. It then waits up to 20000 ms on the condition, and notifyThread can end the wait
     * early.
     */
    private class BatteryUpdateThread extends Thread {
        @SuppressWarnings("CanBeFinal")
        private Lock lock = new ReentrantLock();
        @SuppressWarnings("CanBeFinal")
        private Condition condition = lock.newCondition();
        private boolean destroyed = false;

        public BatteryUpdateThread() {
            super("UpdateBatteryThread");
        }

        /**
         * Sets the stop flag, interrupts, sleeps 5 ms on the calling thread (the UI thread when
         * called from onDestroy) and interrupts again; the loop ends when it next checks destroyed
         * after its wait returns.
         */
        public void destroy() {
            destroyed = true;
            try {
                interrupt();
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                interrupt();
            } catch (Exception ignored) {
            }
        }

        /**
         * Signals the condition so the poller stops waiting and polls at once.
         */
        @SuppressWarnings("unused")
        public void notifyThread() {
            ThreadUtils.notifyThread(lock, condition);
        }

        public void run() {
            do {
                try {
                    reloadAKey();
                    // Because of the short-circuit, lookBatteryLevel is asked only for a bound,
                    // initialised and connected key, and the views refresh only when it returns
                    // true.
                    if (isBoundToSameAKey() && abKey.isBindingBeforeInit() && abKey.isConnected() && abKey.lookBatteryLevel()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshDeviceInfo();
                            }
                        });
                    }
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                }
                // 20000 ms is the 20-second gap between polls, unless notifyThread or an interrupt
                // ends the wait sooner.
                ThreadUtils.waitThread(lock, condition, 20000);
            } while (!destroyed);
            Log.i("ABKeySettingActivity", "mUpdateBatteryLevelThread destroy");
        }
    }

}
