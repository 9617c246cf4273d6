package app.task;

import ak.im.ui.activity.IBaseActivity;

import android.os.AsyncTask;

/**
 * Runs one group operation (quit, dissolve, invite) off the main thread behind the screen's
 * progress dialog. The argument of execute names the worker thread.
 */
public class GroupDescTask extends AsyncTask<String, Void, Void> {
    private final Runnable operation;
    private final int messageRes;
    private final boolean cancelable;
    private final IBaseActivity activity;

    public GroupDescTask(Runnable operation, int messageRes, boolean cancelable, IBaseActivity activity) {
        this.operation = operation;
        this.messageRes = messageRes;
        this.cancelable = cancelable;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showPGDialog(messageRes, cancelable);
    }

    @Override
    protected Void doInBackground(String... params) {
        if (params != null && params.length > 0 && params[0] != null) {
            Thread.currentThread().setName(params[0]);
        }
        operation.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.dismissPGDialog();
    }
}
