/*
 * Observes a log-file upload. Success is only logged. On failure the reason is logged and an
 * ExitThread is started with the activity, 1 and the retry flag, so that thread runs only when the
 * upload fails.
 */
package ak.im.utils;

import ak.im.ui.activity.ActivitySupport;

import androidx.annotation.NonNull;

import rx.RxObserver;

import task.ExitThread;

class GardeRexUtils$UploadLogObserver extends RxObserver {
    final ActivitySupport activity;
    final boolean retryOnFailure;

    GardeRexUtils$UploadLogObserver(ActivitySupport activity, boolean retryOnFailure) {
        this.activity = activity;
        this.retryOnFailure = retryOnFailure;
    }

    @Override
    public void onError(Throwable e) {
        Log.i(GardeRexUtils.TAG, "uploadLogFile failed ,reason is " + e.getMessage());
        new ExitThread(activity, 1, retryOnFailure).start();
    }

    @Override
    public void onNext(@NonNull Object o) {
        Log.i(GardeRexUtils.TAG, "uploadLogFile success");
    }
}
