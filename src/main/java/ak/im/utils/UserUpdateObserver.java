/*
 * Closes the progress dialog when a user update emits a User or fails; the emitted User itself is
 * not used. Errors go to RxObserver's onError before the dialog closes.
 */
package ak.im.utils;

import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

import rx.RxObserver;

/**
 * 用户更新后更新UI的Observer
 *
 */
class UserUpdateObserver extends RxObserver<User> {
    final IBaseActivity baseActivity;

    UserUpdateObserver(IBaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        baseActivity.dismissPGDialog();
    }

    @Override
    public void onNext(User user) {
        baseActivity.dismissPGDialog();
    }
}
