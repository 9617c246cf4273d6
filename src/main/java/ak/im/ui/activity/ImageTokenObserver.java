/*
 * First step of checking a group image: it receives a recognition token and, on return code 0,
 * submits the file for checking, with ImageCheckObserver handling the outcome. Any other return
 * code, an error, or an exception while starting the check invokes the callback with imageUrl
 * directly. The token result code is logged in every case onNext handles.
 */
package ak.im.ui.activity;

import ak.im.module.ImageTokenResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

import kotlin.jvm.functions.Function1;

import rx.RxObserver;

class ImageTokenObserver extends RxObserver<ImageTokenResult> {

    final GroupInfoActivity activity;
    final File file;
    /**
     * Invoked with imageUrl to continue the caller's flow; ImageCheckObserver reaches it, along
     * with activity and imageUrl, through these fields.
     */
    final Function1 callback;
    final String imageUrl;

    ImageTokenObserver(GroupInfoActivity activity, File file, Function1 callback, String image_url){
        this.activity   = activity;
        this.file       = file;
        this.callback   = callback;
        this.imageUrl   = image_url;
    }

    @Override
    public void onError(Throwable e){
        super.onError(e);
        this.callback.invoke(imageUrl);
    }

    @Override
    public void onNext(ImageTokenResult result){
        if(result.getReturn_code()==0){
            try {
                // The upload name is the file name plus .jpg, so a file named a.png is sent as
                // a.png.jpg; the check runs on io and reports on the main thread.
                GardeRexUtils.checkImage(result,file,
                        file.getName()+".jpg")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ImageCheckObserver(this));

            } catch (Exception e) {
                this.callback.invoke(imageUrl);
            }
        }else{
            this.callback.invoke(imageUrl);
        }

        // Logging follows the branch above and records the token return code as its only field.
        AKCCheckPoint.aliyunLog(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap();
                map.put(AKCCheckPoint.IMGRECOGNITION_KEY_CODE, String.valueOf(result.getReturn_code()));
                AKCCheckPoint.getInstance().aliyunLog(AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue(),
                        AKCCheckPoint.AKCSLSLogEvent.AKCSLSLogEvent_IMG_RECOGNITION_GET_TOKEN_END,AKeyManager.getSelfJid(),map);
            }
        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
    }
}
