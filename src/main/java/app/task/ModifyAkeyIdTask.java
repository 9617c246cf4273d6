/*
 * onPreExecute opens this task's own non-cancelable waiting dialog instead of using showProgress.
 * doInBackground sends the new id to the server as the current user's FIELD_AKEY_ID public field.
 * onPostExecute closes the dialog and routes the response to the callback. The server response
 * itself is the task's result, so the two threads share no other state.
 */
package app.task;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.ProgressDialog;
import android.content.Context;

import com.asim.protobuf.Garderex;

import app.im.R;
import rcvLanTextView.ModifyIdCallback;

/**
 * Changes this account's account id on the server, with a progress dialog; the callback gets
 * success, or the return code and the server's reason (code 1 when no answer came).
 */
public class ModifyAkeyIdTask extends BaseAsyncTask {
    private final String targetId;
    private final String newId;
    private final Context context;
    private final ModifyIdCallback callback;
    /**
     * Separate from the dialog that BaseAsyncTask's showProgress keeps, so this task opens and
     * closes it itself.
     */
    private ProgressDialog progressDialog;

    public ModifyAkeyIdTask(String targetId, String newId, Context context, ModifyIdCallback callback) {
        this.targetId = targetId;
        this.newId = newId;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(ResourceUtils.getString(context, R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        User me = UserManager.getInstance().getUserMe();
        // targetId appears only in this log line; the update is sent for the user returned by
        // getUserMe.
        Log.i("ModifyAkeyIdTask", "modify akeyid of " + targetId);
        Garderex.UserPublicSetResponse response = UserManager.getInstance().updateUserPublicInfo(me, UserManager.FIELD_AKEY_ID, newId);
        // The local user is changed and saved only when the server answered with return code 0, so
        // a refused or unanswered call leaves the stored id as it was.
        if (response != null && response.getResult().getReturnCode() == 0) {
            me.setAkeyId(newId);
            UserManager.getInstance().setUserMe(me);
        }
        return response;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (progressDialog != null) progressDialog.dismiss();
        // Without a callback, closing the dialog is all that happens.
        if (callback == null) return;
        Garderex.UserPublicSetResponse response = (Garderex.UserPublicSetResponse) o;
        // A null response means no answer and is reported as code 1 with a generic message; a
        // nonzero code passes through with the server's description, e.g. code 5 gives fail(5,
        // description).
        if (response == null) {
            callback.fail(1, ResourceUtils.getString(context, R.string.server_error_try_later));
        } else if (response.getResult().getReturnCode() != 0) {
            callback.fail(response.getResult().getReturnCode(), response.getResult().getDescription());
        } else {
            callback.success();
        }
    }
}
