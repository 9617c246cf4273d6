/*
 * Handles the image-recognition check result for a group image. It either shows a failure toast or
 * passes the image URL on through the parent ImageTokenObserver's callback. Each result is also
 * sent to the checkpoint log.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.CheckImgBean;
import ak.im.module.CheckImgResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AIliTuUtils;

import java.util.HashMap;

import rx.RxObserver;

class ImageCheckObserver extends RxObserver<CheckImgResult> {
    final ImageTokenObserver parent;

    ImageCheckObserver(ImageTokenObserver parent){
        this.parent = parent;
    }


    /**
     * After the base error handling, the callback still receives the URL, so a failed check does
     * not stop the caller's flow.
     */
    @Override
    public void onError(Throwable e){
        super.onError(e);
        parent.callback.invoke(parent.imageUrl);
    }

    @Override
    public void onNext(CheckImgResult result){
        // Codes 501 and 502 show the failure toast and do not call the callback; every other code
        // passes the URL on.
        if(result.getCode()==501||result.getCode()==502){
            parent.activity.getIBaseActivity().showToast(R.string.check_failed_hint);
        }else{
            parent.callback.invoke(parent.imageUrl);
        }
        AKCCheckPoint.aliyunLog(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap();
                map.put(AKCCheckPoint.IMGRECOGNITION_KEY_CODE, String.valueOf(result.getCode()));
                String request_id = result.getMessage();
                // The result message serves as the request id; when it is null, the log entry
                // carries only the code and no proof image URL.
                if(request_id!=null){
                    map.put(AKCCheckPoint.IMGRECOGNITION_IMG_URL,
                            AIliTuUtils.getProveImgUrl(AKeyManager.getSelfJid(),
                                    CheckImgBean.SCENE_ID_TYPE_CORP_CHAT,request_id));
                }
                AKCCheckPoint.getInstance().aliyunLog(AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue(),
                        AKCCheckPoint.AKCSLSLogEvent.AKCSLSLogEvent_IMG_RECOGNITION_END,AKeyManager.getSelfJid(),map);
            }
        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
    }
}
