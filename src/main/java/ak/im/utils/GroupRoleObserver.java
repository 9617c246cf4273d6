/*
 * Applies the result of granting or revoking the group manager role for one user. On "success" it
 * sets the member's role, updates the group's manager map and creates a local tip message for the
 * group session. It then toasts success and posts refresh events; any other value is toasted as it
 * is. The progress dialog is closed in onComplete or onError, not in onNext.
 */
package ak.im.utils;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.view.AKeyPGDialog;
import app.event.GroupInfoChangedEvent;
import app.event.GroupNameEvent;
import app.event.ToastEvents;

import rx.RxObserver;

/**
 * 群内设置角色的observer
 *
 */
class GroupRoleObserver extends RxObserver<String> {
    final AKeyPGDialog dialog;
    final boolean setAsManager;
    final Group group;
    final User user;
    final GroupUser groupUser;

    GroupRoleObserver(AKeyPGDialog dialog, boolean setAsManager, Group group, User user, GroupUser groupUser) {
        this.dialog = dialog;
        this.setAsManager = setAsManager;
        this.group = group;
        this.user = user;
        this.groupUser = groupUser;
    }

    @Override
    public void onComplete() {
        // The dialog is closed here and in onError, so it stays open until the stream ends.
        dialog.dismiss();
    }

    @Override
    public void onError(Throwable e) {
        dialog.dismiss();
        e.printStackTrace();
    }

    @Override
    public void onNext(String val) {
        if ("success".equals(val)) {
            String notice;
            if (setAsManager) {
                // setAsManager true grants the role: the member entry gets the "group_manager"
                // role string.
                GroupUser groupUser2 = group.getMemberByName(user.getName());
                groupUser2.setGroupRole("group_manager");
                // A fresh GroupUser is built from the User, with the nickname copied from the
                // passed groupUser, and put into the manager map under the user's name; put
                // replaces any earlier entry for that name.
                GroupUser groupUser1 = new GroupUser(user);
                groupUser1.setmNickname(groupUser.getmNickname());
                group.getmGroupManagerMap().put(user.getName(), groupUser1);
                notice = ResourceUtils.getString(AKApplication.getResourceForString(), R.string.set_as_owner, user.getNickName());
            } else {
                GroupUser groupUser2 = group.getMemberByName(user.getName());
                // Revoking sets the role to an empty string and removes the user's entry from the
                // manager map.
                groupUser2.setGroupRole("");
                group.getmGroupManagerMap().remove(user.getName());
                notice = ResourceUtils.getString(AKApplication.getResourceForString(), R.string.removed_as_owner, user.getNickName());
            }
            // The tip message is stored as received in the group session, timed with
            // DateUtils.getRightTime().
            long now = DateUtils.getRightTime();
            // The group owner's JID is given as the sender of the tip, and "group" marks the
            // session type.
            MessageManager.getInstance().generateOneTipsMessage(JidUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", now, notice, false);
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.success));
            // GroupInfoChangedEvent and GroupNameEvent are both sent so views listening for either
            // refresh.
            EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
            EventBusUtils.sendEvent(new GroupNameEvent(group.getName()));
        } else {
            // Any value other than "success" is taken as the message to show.
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(val));
        }

    }
}
