/*
 * Handles the string reply to a ban or unban request for one group member, and closes the progress
 * dialog on every path. On "success" it changes the local group's ban list as isCancel directs and
 * posts a success toast. It then posts both a GroupInfoChangedEvent and a GroupNameEvent so that
 * views showing the group's details or its name refresh.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.ui.activity.IBaseActivity;
import app.event.GroupInfoChangedEvent;
import app.event.GroupNameEvent;
import app.event.ToastEvents;

import rx.RxObserver;

/**
 * 禁言或解除禁言并刷新群信息的observer
 */
class BanSpeakRefreshObserver extends RxObserver<String> {
    final IBaseActivity baseActivity;
    final boolean isCancel;
    final Group group;
    final GroupUser groupUser;

    BanSpeakRefreshObserver(IBaseActivity baseActivity, boolean isCancel, Group group, GroupUser groupUser) {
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
            if (!isCancel) {
                group.banSpeakForMember(groupUser.getName());
            } else {
                group.cancelBanSpeakForMember(groupUser.getName());
            }
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.success));
            EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
            // This extra GroupNameEvent, carrying the group's name, is the only step that
            // BanSpeakObserver lacks.
            EventBusUtils.sendEvent(new GroupNameEvent(group.getName()));
        } else {
            // A null or "failed" reply falls back to the generic failure text. Other strings are
            // shown as server messages.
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
