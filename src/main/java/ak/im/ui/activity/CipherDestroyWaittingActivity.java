/*
 * Shows a blocking, non-cancelable progress dialog while a worker thread hides all cipher messages
 * and resets every session. onCreate reads the "hideAll_CipherMessages_time" and "message_id"
 * extras, shows the dialog and starts the thread. When the thread is done, it sends message 0x47
 * to a Handler. The Handler broadcasts ACTION_DELETE_ALL_CIPHER with the message ID, posts a
 * CipherDeleteEvent, dismisses the dialog and finishes. Back presses are swallowed, so the user
 * cannot leave while the work runs.
 */
package ak.im.ui.activity;

import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import app.event.CipherDeleteEvent;

import org.greenrobot.eventbus.EventBus;

public class CipherDestroyWaittingActivity extends Activity{
    protected ProgressDialog progressDialog  = null;
    private String messageId;

    /**
     * The Handler is created along with the activity on the main thread, so handleMessage runs
     * there and may touch the dialog and finish the activity; messages with any other code are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x47) {
                Intent intent = new Intent(BroadcastActions.ACTION_DELETE_ALL_CIPHER);
                // messageId is passed on as read from the intent; it is null if the extra was
                // missing.
                intent.putExtra("delete_all_cipher_msg_action", messageId);
                ContextBroadcaster.get().sendBroadcast(intent);
                EventBus.getDefault().post(new CipherDeleteEvent(null, true, false));
                dismissProgressDialog();
                finish();
            }
        }
    };

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private ProgressDialog showPleaseWaitDialog() {
        return showProgressDialog(ResourceUtils.getString(this, R.string.please_wait),
                ResourceUtils.getString(this, R.string.reset_cipher), -1);
    }

    /**
     * The dialog is built once and then reused; later calls only change its title and message. A
     * style of zero or less, such as the -1 from showPleaseWaitDialog, uses the default
     * constructor; a positive value is passed in as the theme.
     */
    private ProgressDialog showProgressDialog(String title, String message, int style) {
        if (progressDialog == null) {
            if (style > 0) {
                progressDialog = new ProgressDialog(this,style);
            } else {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Runs both manager calls in order on a new thread, passing hideTime unchanged to each, and
     * then signals the handler.
     */
    public void hideAllCipherMessages(final String hideTime) {
        new Thread() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                MessageManager.getInstance().hideAllCipherMessages(hideTime);
                SessionManager.getInstance().resetAll(hideTime);
                long finishTime = System.currentTimeMillis();
                // Example: if the work takes 120 ms, the thread sleeps 500 - 120 = 380 ms, so the
                // dialog stays up for about 500 ms; work lasting 500 ms or more adds no delay.
                long colapsedTime = finishTime - startTime;
                // keep the waiting dialog visible for at least 500 ms
                if (colapsedTime < 500) {
                    try {
                        Thread.sleep(500 - colapsedTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The handler is still reached if the sleep is interrupted, because that exception
                // is only printed.
                handler.sendEmptyMessage(0x47);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        //do nothing,please don't use super
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Log.e("CipherDestroyWaittingActivity","on creat a");
        String hideTime = getIntent().getStringExtra("hideAll_CipherMessages_time");
        messageId = getIntent().getStringExtra("message_id");
        showPleaseWaitDialog();
        hideAllCipherMessages(hideTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("CipherDestroyWaittingActivity","on destroy a");
        // Dismissing here covers an activity destroyed before the handler has dismissed the dialog
        // itself.
        dismissProgressDialog();
    }
}
