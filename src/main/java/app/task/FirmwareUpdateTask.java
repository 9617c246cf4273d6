/*
 * onPreExecute shows a non-cancelable progress dialog on the main thread, doInBackground writes
 * the FirmwareInfo to abKey on a worker thread, and onPostExecute closes the dialog, toasts the
 * outcome and hands it to the callback. The worker's result reaches onPostExecute as an untyped
 * Object, and only a Boolean true counts as success.
 */
package app.task;

import ak.im.module.ABKey;
import ak.im.module.BaseABKey;
import ak.im.module.FirmwareInfo;
import ak.im.utils.Log;

import android.app.Activity;
import android.widget.Toast;

import callback.UnbindResultListener;

/**
 * Writes a downloaded firmware (exec's argument, a FirmwareInfo) to the Bluetooth key, with a
 * progress dialog; the callback hears whether the key took it.
 */
public class FirmwareUpdateTask extends BaseAsyncTask {
    private final Activity activity;
    private final ABKey abKey;
    private final UnbindResultListener callback;

    public FirmwareUpdateTask(Activity activity, ABKey abKey, UnbindResultListener callback) {
        this.activity = activity;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(activity, app.im.R.string.abkey_update_firmware_doing);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // A call with no argument, or with a null first argument, yields false without touching
        // the key.
        FirmwareInfo firmware = objects.length > 0 ? (FirmwareInfo) objects[0] : null;
        if (firmware == null) return false;
        try {
            return abKey.updateFirmware(firmware);
        } catch (BaseABKey.NotAccessException e) {
            Log.w("FirmwareUpdateTask", "key not accessible: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        dismissProgress();
        // Boolean.TRUE.equals treats null or any non-Boolean result as failure, as well as the
        // false returned above.
        boolean updated = Boolean.TRUE.equals(o);
        Toast.makeText(activity, updated ? app.im.R.string.abkey_update_firmware_succ
                : app.im.R.string.abkey_update_firmware_failure, Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onResult(updated);
    }
}
