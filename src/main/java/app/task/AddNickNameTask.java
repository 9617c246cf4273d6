/*
 * Sends a remark nickname to the server in the background while a non-cancelable progress dialog
 * is shown. Subclasses receive the boolean server result through onResult. The dialog is closed
 * through the progress channel before that result arrives.
 */
package app.task;

import app.im.R;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 向服务器添加備註暱稱
 */

public abstract class AddNickNameTask extends AsyncTask<Void,Boolean,Boolean> {
    private String remarkName;
    private String nickName;
    private Context context;
    private ProgressDialog progressDialog;

    public AddNickNameTask(Context context, String remarkName, String nickName) {
        this.context = context;
        this.remarkName = remarkName;
        this.nickName = nickName;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    /**
     * publishProgress(true) is called after the server call whatever res is, so onProgressUpdate
     * dismisses the dialog on the UI thread before onPostExecute delivers res.
     */
    protected Boolean updateRemarkNickName(Void... params) {
        Thread.currentThread().setName("add-nick-task");
        boolean res = UserManager.getInstance().setUserRemarkNickName(remarkName,nickName);
        publishProgress(true);
        return res;
    }

    /**
     * Empty by default; subclasses override it to act on the result, which is false when the
     * server update failed.
     */
    protected void onResult(Boolean result) {
    }

    protected void dismissProgress(Boolean... result) {
        progressDialog.dismiss();
        super.onProgressUpdate(result);
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        return updateRemarkNickName(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onResult(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(ResourceUtils.getString(context, R.string.please_wait));
        progressDialog.setMessage(ResourceUtils.getString(context, R.string.nickname_remark_update));
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Boolean[] values) {
        dismissProgress(values);
    }
}
