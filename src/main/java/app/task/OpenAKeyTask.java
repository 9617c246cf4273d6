package app.task;

import ak.im.module.ABKey;

import android.app.Activity;
import android.app.ProgressDialog;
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
    private ProgressDialog progressDialog;

    public OpenAKeyTask(Activity activity, ABKey abKey, UnbindResultListener callback) {
        this.activity = activity;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getText(app.im.R.string.connecting));
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return abKey.open();
    }

    @Override
    protected void onPostExecute(Object o) {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        boolean opened = Boolean.TRUE.equals(o);
        if (!opened) Toast.makeText(activity, app.im.R.string.abkey_open_failure, Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onResult(opened);
    }
}
