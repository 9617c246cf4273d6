/*
 * Runs abKey.lookFor on a worker thread with no progress dialog and passes its result to
 * onPostExecute, where only a Boolean true counts as found.
 */
package app.task;

import ak.im.module.ABKey;
import ak.im.module.BaseABKey;
import ak.im.utils.Log;

import android.content.Context;
import android.widget.Toast;

import callback.UnbindResultListener;

/**
 * Makes the Bluetooth key beep so that it can be found; the callback hears whether it did.
 */
public class LookForTask extends BaseAsyncTask {
    private final Context context;
    private final ABKey abKey;
    private final UnbindResultListener callback;

    public LookForTask(Context context, ABKey abKey, UnbindResultListener callback) {
        this.context = context;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // An inaccessible key is logged and turned into false, so the callback still hears a
            // failure instead of the task ending with an exception.
            return abKey.lookFor();
        } catch (BaseABKey.NotAccessException e) {
            Log.w("LookForTask", "key not accessible: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        boolean found = Boolean.TRUE.equals(o);
        // Success is silent; only a failure is toasted.
        if (!found) Toast.makeText(context, app.im.R.string.abkey_lookfor_failure, Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onResult(found);
    }
}
