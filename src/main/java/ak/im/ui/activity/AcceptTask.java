/*
 * Runs the friend-request acceptance for NoticeDetailActivity after CheckNetTask's network check.
 * On a true result it answers and returns the presence subscription with the notice's peer, marks
 * the notice complete and clears the roster notification. On a false result it queues a retry and
 * shows a toast. Either way, the activity's refresh then redraws the screen from the stored
 * notice.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.UserManager;
import ak.im.task.CheckNetTask;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.widget.Toast;

import org.jivesoftware.smack.packet.Presence;

class AcceptTask extends CheckNetTask {
    final NoticeDetailActivity activity;

    AcceptTask(NoticeDetailActivity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
    }

    /**
     * The queued retry goes through acceptNotice, which also reloads the contact and posts a tip
     * message, and stops early if a send throws.
     */
    private void retryAccept() {
        activity.acceptNotice(activity.notice);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, activity.notice.getWith());
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, activity.notice.getWith());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The status update runs even when a send above threw, because the catch only prints
            // the trace.
            NoticeManager nmanager = NoticeManager.getInstance();
            nmanager.updateStatusById(activity.notice.getId(), "complete");
            nmanager.clearRosterMessageNotify();
        } else {
            Log.i("NoticeDetailActivity", "net err");
            // accept again once the network is back
            ReOperationManager.getIntance().addToReOperationList(this::retryAccept);
            String content = ResourceUtils.getString(activity.context, R.string.net_err_while_lateradd);
            Toast.makeText(activity.context, content, Toast.LENGTH_LONG).show();
        }
        activity.refresh();
    }
}
