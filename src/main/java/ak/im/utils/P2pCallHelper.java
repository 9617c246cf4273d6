/*
 * Checks and requests the runtime permissions a one-to-one call needs, then starts the call screen
 * through VoIpManager with the local username and the peer's name. Call type 2 needs the camera
 * and the microphone; every other type needs only the microphone. When a permission is missing,
 * GardeRexUtils.handlePermissionDenied decides whether to ask again, and if it says no, makeCall
 * returns without calling. Denials are stored in MMKV as false under the permission name. Results
 * arrive asynchronously through the activity's Rx requestPermission stream and are handled by the
 * private callbacks.
 */
package ak.im.utils;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.IBaseActivity;

import android.Manifest;
import android.annotation.SuppressLint;

import io.reactivex.ObservableSource;

import org.pjsip.pjsua2.app.VoIpManager;

public class P2pCallHelper{
    private IBaseActivity activity;
    private User user;
    int callType;
    public P2pCallHelper(IBaseActivity activity, User user,int callType){
        this.activity = activity;
        this.user = user;
        this.callType = callType;
    }

    /**
     * Callback for the audio request made when the camera is already granted.
     */
    private void onVideoAudioGranted(Boolean granted){

        if(granted){
            String user = AppConfigManager.getInstance().getUsername();
            VoIpManager.getInstance().startCallActivity(user, this.user.getName(),"voip_p2p_call",this.callType);
        }else {
            //关闭提示。
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false);
        }
        return;
    }

    /**
     * Chains the microphone request after the camera result. A camera denial is recorded, but the
     * audio request still follows, and the call then starts if audio alone is granted.
     */
    private ObservableSource<Boolean> onCameraResult(Boolean granted){
        if (!granted){
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA,false);
        }
        return activity.requestPermission(Manifest.permission.RECORD_AUDIO);
    }

    private void onAudioAfterCameraGranted(Boolean granted){
        if (granted) {
            //@todo 以下代码有重复。需要抽象为方法。
            String user = AppConfigManager.getInstance().getUsername();
            VoIpManager.getInstance().startCallActivity(user, this.user.getName(),"voip_p2p_call",callType);
        }else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false);
        }
    }

    private void onAudioOnlyGranted(Boolean granted){
        if (granted) {
            String user = AppConfigManager.getInstance().getUsername();
            VoIpManager.getInstance().startCallActivity(user, this.user.getName(),"voip_p2p_call",callType);
        }else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false);
        }
    }

    @SuppressLint("CheckResult")
    public void makeCall() {

        if(2==callType){
            // needPop comes from the camera check and is reused for the audio check when the
            // camera is already granted.
            boolean needPop = GardeRexUtils.handlePermissionDenied(activity,
                    ResourceUtils.getString(activity.getContext(), R.string.boxtalk_request_camera,
                            AKApplication.getAppName()), Manifest.permission.CAMERA,true);
            // If the camera is already granted, the call starts at once when the microphone is
            // too; otherwise only audio is requested.
            if(GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA)){
                if (!GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)){
                    needPop = GardeRexUtils.handlePermissionDenied(activity,
                            ResourceUtils.getString(activity.getContext(), R.string.boxtalk_request_audio,
                                    AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO,true);
                    if(needPop){
                        activity.requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(this::onVideoAudioGranted);
                    }
                    return;
                }
                String user = AppConfigManager.getInstance().getUsername();
                VoIpManager.getInstance().startCallActivity(user, this.user.getName(),"voip_p2p_call",callType);
                return;
            }else{
                // If the camera is missing and no prompt is allowed, makeCall returns without
                // calling.
                if (!needPop) {
                    return;
                }
            }
            // Requests the camera first and then the microphone through flatMap, so the two
            // dialogs appear one after the other.
            activity.requestPermission(Manifest.permission.CAMERA)
                    .flatMap(this::onCameraResult)
                    .subscribe(this::onAudioAfterCameraGranted);
            return;
        }

        // Audio-only path for every call type other than 2.
        boolean needPop = GardeRexUtils.handlePermissionDenied(activity,
                ResourceUtils.getString(activity.getContext(), R.string.boxtalk_request_audio,
                        AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO,true);
        if(!GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)){
            if(needPop){
                activity.requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(this::onAudioOnlyGranted);
            }
            return;
        }
        String user = AppConfigManager.getInstance().getUsername();
        VoIpManager.getInstance().startCallActivity(user, this.user.getName(),"voip_p2p_call",callType);
    }
}
