package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * The app's background tasks: untyped parameters and results, which each task casts to its own.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {
    private ProgressDialog progressDialog;

    /** Shows a progress dialog with the message that the user can't cancel while the task runs. */
    protected void showProgress(Context context, int messageRes) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getText(messageRes));
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /** Closes the dialog of showProgress. */
    protected void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /** Starts the task on the shared thread pool with the parameters. */
    public final void exec(Object... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /** Starts the task with text parameters, which reach doInBackground as a String[]. */
    public final void exec(String... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Object[]) params);
    }
}
