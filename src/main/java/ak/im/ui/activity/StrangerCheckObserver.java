/*
 * Turns the count of server matches for a looked-up user, computed off the main thread by
 * UserInfoActivity's add-friend flow, into a UI action. An error or zero matches shows a toast. A
 * blocked user gets a block toast. Otherwise a chat is requested by role, and an existing friend's
 * chat opens at once. It reads the activity's package-private mUser, role, presenter and context.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import app.event.ToastEvents;

import rx.RxObserver;

class StrangerCheckObserver extends RxObserver {
    final UserInfoActivity activity;
    StrangerCheckObserver(UserInfoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onError(Throwable e) {
        activity.getIBaseActivity().showToast(ResourceUtils.getString(activity.context,R.string.net_err_op_failed));
        e.printStackTrace();
    }
    @Override
    public void onNext(Object o) {
        // The stream built in the add-friend flow emits Integer, so this cast hands off to the
        // typed overload below.
        onNext((Integer) o);
    }
    public void onNext(Integer size) {
        if (size > 0) {
            Log.d("UserInfoActivity", "the stranger is exits");
            //查询用户信息成功以后，检查用户是否被加入黑名单,如果的话，直接弹出toast
            if(UserManager.getInstance().getBlockData().getData().contains(activity.mUser.getName())) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(activity.context, R.string.lng_account_block_alert_1)));
                return;
            }
            activity.presenter.chatByRole(activity.role,activity.getIBaseActivity());
            if(UserManager.getInstance().isMyFriend(activity.mUser.getJID())) {
                activity.startChat(activity.mUser.getJID());
            }
        } else {
            Log.d("UserInfoActivity", "the stranger is empty");
            activity.getIBaseActivity().showToast(ResourceUtils.getString(activity.context,R.string.the_account_was_logout));
        }
    }
}
