/*
 * Logs which thread delivers each boolean from the Rx stream and, only when the value is true,
 * asks the app config manager to back up its data.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.Log;

import rx.RxObserver;

class AudioEventSubscriber extends RxObserver<Boolean> {
    final MainActivity activity;

    AudioEventSubscriber(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Boolean state) {
        Log.debug("MainActivity", "RequestAudioEvent thread:" + Thread.currentThread().getName());
        if (state) {
            AppConfigManager.getInstance().backupData();
        }
    }
}
