/*
 * Handles the string reply to a request that bans or unbans one group member from speaking, and
 * closes the progress dialog whatever the outcome. On "success" it changes the local group's ban
 * list in the direction given by isCancel, then posts a success toast and a GroupInfoChangedEvent.
 * Any other reply is shown as a toast.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.ui.activity.IBaseActivity;
import app.event.GroupInfoChangedEvent;
import app.event.ToastEvents;

import rx.RxObserver;

/**
 * 禁言或解除禁言时使用的Observer
 */
class BanSpeakObserver extends RxObserver<String> {
    final IBaseActivity baseActivity;
    final boolean isCancel;
    final Group group;
    final GroupUser groupUser;

    BanSpeakObserver(IBaseActivity baseActivity, boolean isCancel, Group group, GroupUser groupUser) {
        this.baseActivity = baseActivity;
        this.isCancel = isCancel;
        this.group = group;
        this.groupUser = groupUser;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        baseActivity.dismissPGDialog();
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.failed));
    }

    @Override
    public void onNext(String s) {
        baseActivity.dismissPGDialog();
        if ("success".equals(s)) {
            // A false isCancel means the member is being banned, and a true isCancel means the ban
            // is lifted. Only the local Group is changed here, keyed by the member's name.
            if (!isCancel) {
                group.banSpeakForMember(groupUser.getName());
            } else {
                group.cancelBanSpeakForMember(groupUser.getName());
            }
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.success));
            EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
        } else {
            // A null or "failed" reply gets the generic failure text. Any other string is treated
            // as a server message and shown as it is.
            if (s == null || "failed".equals(s)) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.failed));
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(s));
            }
        }
    }

    @Override
    public void onComplete() {}
}
