/*
 * Handles the reply to setting the user's night lock, reaching the activities and the callback
 * through the verify observer's outer handler. A reply with return code 0 closes the full-window
 * dialog. A non-zero return code toasts the server description instead. When the callback is set,
 * it receives null on error, so any receiver must treat null as failure.
 */
package ak.im.utils;

import com.asim.protobuf.Garderex;

import app.event.ToastEvents;

import rx.RxObserver;

class GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver$NightLockObserver extends RxObserver<Garderex.UserNightLockSetResponse> {
    final GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver verifyObserver;

    GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver$NightLockObserver(GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver observer) {
        this.verifyObserver = observer;
    }

    @Override
    public void onError(Throwable e) {
        verifyObserver.outer.baseActivity.dismissPGDialog();
        if (verifyObserver.outer.callback != null)
            verifyObserver.outer.callback.invoke(null);
        Log.e(GardeRexUtils.TAG, "setUserNightClock error is " + e.getMessage());
        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(verifyObserver.outer.activity));
    }

    @Override
    public void onNext(Garderex.UserNightLockSetResponse response) {
        verifyObserver.outer.baseActivity.dismissPGDialog();
        if (response.getResult().getReturnCode() == 0) {
            verifyObserver.outer.baseActivity.dismissFullWindowDialog();
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
        }
        // The callback gets the response for both success and server-reported failure, so the
        // receiver has to check the return code itself.
        if (verifyObserver.outer.callback != null)
            verifyObserver.outer.callback.invoke(response);
    }
}
