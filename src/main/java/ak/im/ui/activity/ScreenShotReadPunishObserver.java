/*
 * Handles the server reply when the read screenshot-punish switch is changed. On an error, a null
 * reply or a nonzero return code, it shows any server message and flips the switch back, undoing
 * the tap. On success the switch stays as the user set it.
 */
package ak.im.ui.activity;

import ak.event.DefineXmppErrorException;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class ScreenShotReadPunishObserver extends RxObserver<Garderex.UserPublicSetResponse> {
    final SingleChatSettingActivity activity;

    ScreenShotReadPunishObserver(SingleChatSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        if (e instanceof DefineXmppErrorException) {
            DefineXmppErrorException event=(DefineXmppErrorException) e;
            activity.getIBaseActivity().showToast(event.getDes());
        }
        // Flipping the current state depends on the switch still showing the value the user tapped
        // it to.
        activity.screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(!activity.screenShotPunishReadSwitch.isChecked());
    }

    @Override
    public void onNext(Garderex.UserPublicSetResponse userPublicSetResponse) {
        if (userPublicSetResponse == null || userPublicSetResponse.getResult().getReturnCode() != 0) {
            if (userPublicSetResponse != null) {
                if (userPublicSetResponse.getResult().hasDescription()) {
                    activity.getIBaseActivity().showToast(userPublicSetResponse.getResult().getDescription());
                }
            }
            activity.screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(!activity.screenShotPunishReadSwitch.isChecked());
        }
    }
}
