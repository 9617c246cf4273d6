/*
 * Observer for a screenshot-punish request whose reply is ignored: onNext does nothing, and any
 * other signal is left to the RxObserver base.
 */
package ak.im.ui.activity;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class ScreenShotPunishNoopObserver extends RxObserver<Garderex.UserPublicSetResponse> {
    final SingleChatSettingActivity activity;

    ScreenShotPunishNoopObserver(SingleChatSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Garderex.UserPublicSetResponse userPublicSetResponse) {
        // Do nothing
    }
}
