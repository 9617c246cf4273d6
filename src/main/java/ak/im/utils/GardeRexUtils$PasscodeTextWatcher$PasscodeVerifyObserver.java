/*
 * Handles the passcode check that starts biometric enrollment. Every reply closes the progress and
 * full-window dialogs. An OpBaseResult reply is a refusal: its description is toasted and the
 * callback gets false. A String reply means the check passed, so biometric data is created from
 * the entered passcode and the watcher's callback is handed on to report the result. A reply of
 * any other type does nothing further.
 */
package ak.im.utils;

import androidx.fragment.app.FragmentActivity;

import com.asim.protobuf.Garderex;

import app.event.ToastEvents;

import rx.RxObserver;

class GardeRexUtils$PasscodeTextWatcher$PasscodeVerifyObserver extends RxObserver {
    final GardeRexUtils$PasscodeTextWatcher watcher;
    final String passcode;

    GardeRexUtils$PasscodeTextWatcher$PasscodeVerifyObserver(GardeRexUtils$PasscodeTextWatcher watcher, String passcode) {
        this.watcher = watcher;
        this.passcode = passcode;
    }

    @Override
    public void onError(Throwable e) {
        watcher.baseActivity.dismissPGDialog();
        super.onError(e);
        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(watcher.activity));
        watcher.baseActivity.dismissFullWindowDialog();
        if (watcher.callback != null)
            watcher.callback.invoke(false);
    }

    @Override
    public void onNext(Object object) {
        watcher.baseActivity.dismissPGDialog();
        watcher.baseActivity.dismissFullWindowDialog();
        if (object instanceof Garderex.OpBaseResult) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(((Garderex.OpBaseResult) object).getDescription()));
            if (watcher.callback != null)
                watcher.callback.invoke(false);
        } else if (object instanceof String) {
            // The watcher's callback goes to createBiometricData, which reports the outcome on
            // this path.
            try {
                GardeRexUtils.createBiometricData((FragmentActivity) watcher.activity, passcode, watcher.callback);
            } catch (Exception e) {
                // If creation throws, the exception is logged and the callback gets false, so the
                // caller still hears an outcome.
                GardeRexUtils.logException(e);
                if (watcher.callback != null)
                    watcher.callback.invoke(false);
            }
        }
    }
}
