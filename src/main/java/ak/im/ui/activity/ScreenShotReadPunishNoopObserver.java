/*
 * Observer for a read-screenshot-punish request whose reply is ignored: onNext does nothing, and
 * anything else is left to the RxObserver base.
 */
package ak.im.ui.activity;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class ScreenShotReadPunishNoopObserver extends RxObserver<Garderex.UserPublicSetResponse> {
    final SingleChatSettingActivity activity;

    ScreenShotReadPunishNoopObserver(SingleChatSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Garderex.UserPublicSetResponse userPublicSetResponse) {
        // Do nothing
    }
}
