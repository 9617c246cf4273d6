/*
 * Receives the result of the microphone permission request started in
 * ChatUtilGridView.onAudioCallPermission. On grant it starts an audio-only call to view.target as
 * read when the result arrives; on denial it stores false for RECORD_AUDIO in MMKV.
 */
package im.ui.view;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import rx.RxObserver;

import android.Manifest;
import android.app.Activity;

class RecordAudioSubscriber extends RxObserver<Boolean> {
    private final Activity activity;
    private final ChatUtilGridView view;

    RecordAudioSubscriber(ChatUtilGridView chatUtilGridView, Activity activity) {
        this.view = chatUtilGridView;
        this.activity = activity;
    }

    @Override
    public void onNext(Boolean isCheck) {
        if (isCheck) {
            GardeRexUtils.prepareAVCall(activity, view.target, false, false);
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
        }
    }
}
