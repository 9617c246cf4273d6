/*
 * Handles the server reply when the screenshot-punish switch in SingleChatSettingActivity is
 * changed. Any failure shows the server's message if there is one and resets the switch to the
 * state stored in the friend list, undoing the user's tap. A failure here is an error, a null
 * response or a nonzero return code. On success the read-only switch is tied to the main one.
 */
package ak.im.ui.activity;

import ak.event.DefineXmppErrorException;
import ak.im.utils.Log;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class ScreenShotPunishObserver extends RxObserver<Garderex.UserPublicSetResponse> {
    final SingleChatSettingActivity activity;

    ScreenShotPunishObserver(SingleChatSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        Log.debug("修改截屏" ,e.getMessage());
        if (e instanceof DefineXmppErrorException) {
            DefineXmppErrorException event=(DefineXmppErrorException) e;
            activity.getIBaseActivity().showToast(event.getDes());
        }
        // Reset from stored state, not by flipping, so the switch matches isInFriendList whichever
        // tap caused the request.
        activity.screenShotPunishSwitch.setCheckedImmediatelyNoEvent(activity.isInFriendList());
    }

    @Override
    public void onNext(Garderex.UserPublicSetResponse userPublicSetResponse) {
        if(userPublicSetResponse!=null){
            Log.debug("修改截屏",userPublicSetResponse.toString());
        }
        if (userPublicSetResponse == null || userPublicSetResponse.getResult().getReturnCode() != 0) {
            if (userPublicSetResponse != null) {
                if (userPublicSetResponse.getResult().hasDescription()) {
                    activity.getIBaseActivity().showToast(userPublicSetResponse.getResult().getDescription());
                }
            }
            activity.screenShotPunishSwitch.setCheckedImmediatelyNoEvent(activity.isInFriendList());
            return;
        }

        //同步只读权限
        if(activity.screenShotPunishSwitch.isChecked()){
            activity.screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(true);
            activity.screenShotPunishReadSwitch.setEnabled(false);
        }else {
            activity.screenShotPunishReadSwitch.setEnabled(true);
        }
    }
}
