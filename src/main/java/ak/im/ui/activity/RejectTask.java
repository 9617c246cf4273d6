/*
 * Declines a friend request after CheckNetTask's network check. On a true result it sends an
 * unsubscribed presence to the notice's peer and stores the rejected status that refresh shows as
 * rejected. It then clears the roster notification and posts NoticeChangedEvent so the activity
 * redraws. A false result is only logged, with no retry and no refresh.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.task.CheckNetTask;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import android.content.Context;

import app.event.NoticeChangedEvent;

import org.jivesoftware.smack.packet.Presence;

class RejectTask extends CheckNetTask {
    final NoticeDetailActivity activity;

    RejectTask(NoticeDetailActivity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, activity.notice.getWith());
            } catch (Exception e) {
                e.printStackTrace();
            }
            NoticeManager nmanager = NoticeManager.getInstance();
            nmanager.updateStatusById(activity.notice.getId(), "UkVKRUNU");
            nmanager.clearRosterMessageNotify();
            EventBusUtils.sendEvent(new NoticeChangedEvent());
        } else {
            Log.i("NoticeDetailActivity", "net err");
        }
    }
}
