/*
 * Shows a connecting dialog, calls abKey.open on a worker thread, then closes the dialog and
 * reports the outcome; a failure also shows a toast.
 */
package app.task;

import ak.im.module.ABKey;

import android.app.Activity;
import android.widget.Toast;

import callback.UnbindResultListener;

/**
 * Connects to and opens the Bluetooth key, with a progress dialog; the callback hears whether
 * the key now takes commands.
 */
public class OpenAKeyTask extends BaseAsyncTask {
    private final Activity activity;
    private final ABKey abKey;
    private final UnbindResultListener callback;

    public OpenAKeyTask(Activity activity, ABKey abKey, UnbindResultListener callback) {
        this.activity = activity;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(activity, app.im.R.string.connecting);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // open's result is passed on unchanged; onPostExecute counts only a Boolean true as
        // opened.
        return abKey.open();
    }

    @Override
    protected void onPostExecute(Object o) {
        dismissProgress();
        boolean opened = Boolean.TRUE.equals(o);
        // Success is silent; only a failure is toasted before the callback.
        if (!opened) Toast.makeText(activity, app.im.R.string.abkey_open_failure, Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onResult(opened);
    }
}
