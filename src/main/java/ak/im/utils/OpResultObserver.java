/*
 * Handles the result of an operation that was started behind a progress dialog, and closes that
 * dialog on every path. A return code of 0 also closes the full-window dialog. A nonzero code
 * toasts the server's description, and an error toasts the generic error text built from the
 * context.
 */
package ak.im.utils;

import ak.im.ui.activity.IBaseActivity;
import app.event.ToastEvents;

import android.content.Context;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class OpResultObserver extends RxObserver<Garderex.OpBaseResult> {
    final IBaseActivity baseActivity;
    final Context context;

    OpResultObserver(IBaseActivity baseActivity, Context context) {
        this.baseActivity = baseActivity;
        this.context = context;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        baseActivity.dismissPGDialog();
        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(context));
    }

    @Override
    public void onNext(Garderex.OpBaseResult result) {
        baseActivity.dismissPGDialog();
        if (result.getReturnCode() == 0) {
            // Only a successful result closes the full-window dialog, so after a failure the user
            // stays on that window.
            baseActivity.dismissFullWindowDialog();
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(result.getDescription()));
        }
    }
}
