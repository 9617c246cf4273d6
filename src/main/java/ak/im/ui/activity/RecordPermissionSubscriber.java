/*
 * Acts on a record-audio permission result for the target jid. A grant prepares a call from the
 * host activity through prepareAVCall. A denial stores false in the app's MMKV store, keyed by the
 * RECORD_AUDIO permission name.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;

import android.Manifest;
import android.app.Activity;

import rx.RxObserver;

class RecordPermissionSubscriber extends RxObserver<Boolean> {
    RecordPermissionSubscriber(BaseChatActivity activity, Activity hostActivity, String jid) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.target = jid;
    }

    final BaseChatActivity activity;
    final Activity hostActivity;
    final String target;

    @Override
    public void onNext(Boolean value) {
        if (value) {
            GardeRexUtils.prepareAVCall(hostActivity, target, false,false);
        }else {
            // Uses the permission string itself as the key, so other code can look up the denial
            // by that name.
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
        }
    }
}
