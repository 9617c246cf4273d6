/*
 * Finds a local path for the thumbnail of a chat message, or of the message it references, and
 * downloads it when no local file exists. It records the path in the image cache under the message
 * id and reference flag, then posts an ImageLoadedEvent. setCurrentMsg must be called before
 * execution, because loadThumbnail uses the message at once. setWH is optional, and without it a
 * size is computed. For GIF images the cache and event can be updated early through
 * cacheLoadedPath, or later from an RxJava download.
 */
package app.task;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ImageUtil;

import android.text.TextUtils;

import event.ImageLoadedEvent;

import rx.RxObserver;

import io.reactivex.schedulers.Schedulers;

/**
 * 加載圖片的具體邏輯
 */

public class LoadThumbnailTask extends BaseAsyncTask {
    private ChatMessage message;
    private boolean isRefMsg;
    private int[] size;
    /**
     * Holds the local file name built from the attachment's thumb key once loadThumbnail has run;
     * empty or null keys are left as they are.
     */
    public String thumbKey;
    private boolean isFullSize;

    public LoadThumbnailTask(boolean isFullSize) {
        this.isFullSize = isFullSize;
    }

    /**
     * 緩存加載好的圖片資源
     */
    private void cacheLoadedPath(String key){
        if(isRefMsg){
            message.setRefGif(true);
        }else{
            message.setGif(true);
        }
        Log.i("BitmapWorkerTask","check path:"+key+",is ref:"+isRefMsg);
        GlideImageManager.getInstance().addCachedPath(message.getUniqueId(),isRefMsg,key);
        EventBusUtils.sendEvent(new ImageLoadedEvent(message,isRefMsg,isFullSize,size, false));
    }

    /**
     * 真正的圖片加載的方法
     */
    protected String loadThumbnail(Void... voids) {
        try {
            Log.i("BitmapWorkerTask","msg is "+message.getUniqueId());
            //get image key and thumb key
            String msgType = message.getType();
            Attachment att;
            // A reference is read from the parsed reference body. Its head is copied over, and the
            // reference's type replaces the message type.
            if(isRefMsg){
                att = Attachment.loads(message.getAttachment().getRefBody());
                if(att != null){
                    att.setRefMsgHead(message.getAttachment().getRefMsgHead());
                }
                msgType = message.getAttachment().getRefMsgType();
            }else{
                att = message.getAttachment();
            }
            if (att == null) {
                Log.w("BitmapWorkerTask", "attachment is null cancel load thumbnail");
                return null;
            }
            thumbKey = att.getThumbKey();
            if(!TextUtils.isEmpty(thumbKey)){
                thumbKey = ImageUtil.getLocalSrcImageNameByKey(thumbKey);
            }
            String thumbPath = att.getThumbUri();
            boolean isSecMsg = att.isReadOnly();
            // When the stored thumb uri is not a valid path, a path is built from the type's
            // directory plus thumbKey. For "file" this happens only for image files or when a
            // thumb key exists.
            if (!FileUtil.checkPathValid(thumbPath)) {
                if ("video".equals(msgType)) {
                    thumbPath = FileUtil.getVideoPathByWith(message.getWith(),isSecMsg) + thumbKey;
                } else if ("image".equals(msgType)) {
                    thumbPath = FileUtil.getImagePathByWith(message.getWith(),isSecMsg)
                            + thumbKey;
                } else if ("file".equals(msgType)) {
                    if(message.isImageFile() || !TextUtils.isEmpty(thumbKey)) {
                        thumbPath = FileUtil.getUserFilePath() + thumbKey;
                    }
                }
                // Sent plain messages in an "unstable" chat go back to the stored thumb uri.
                // Channel and bot messages without a thumb key use the source uri plus ".thumb".
                if ("unstable".equals(message.getChatType()) &&
                        "plain".equals(message.getSecurity())
                        && "send_message".equals(message.getDir())) {
                    thumbPath = att.getThumbUri();
                }else if(("channel".equals(message.getChatType())||
                        "bot".equals(message.getChatType()))
                        &&TextUtils.isEmpty(thumbKey)){
                    thumbPath = att.getSrcUri()+".thumb";
                }
            }
            String localPath;
            if (FileUtil.checkPathValid(thumbPath)) {
                localPath = thumbPath;
                Log.i("BitmapWorkerTask", "thumbnail  exist in local,load it:" + thumbPath);
            } else {
                Log.i("BitmapWorkerTask", "thumbnail does not exist in local download from:" + thumbKey);
                // A reference download leaves localPath null, while a direct download returns its
                // path.
                if(isRefMsg){
                    Log.i("BitmapWorkerTask","load refer msg att:"+att);
                    //download sec image msg att
                    FileUtil.downloadReferenceMsgAttach(message,true);
                    localPath = null;
                }else{
                    Log.i("BitmapWorkerTask","we download img thumbnail");
                    localPath = FileUtil.downloadMessageAttachment(message);
                }

                // This tests the message's own type, not msgType. A file keeps the download
                // result, so a referenced file gives null and no event from onThumbnailLoaded.
                // Other types use the built thumbPath even when the download returns a different
                // path.
                if ("file".equals(message.getType())) {
                    //bind local path for file
                    localPath = localPath;
                }else{
                    localPath = thumbPath;
                }
            }
            //calculate w and h of bitmap
            if(size == null)
                size = GardeRexUtils.calculateScaledSize(message);
            try {
                // GIF handling runs only for image types. A plain image whose valid source is a
                // GIF uses that source directly, without cacheLoadedPath. A GIF by MIME type tries
                // the source uri, then a path built from the key under the image directory, and
                // otherwise starts a download.
                if ("image".equals(msgType)) {
                    boolean isGifImageByMime = "image/gif".equals(att.getAkcType());
                    if ("image".equals(message.getType()) &&
                            FileUtil.checkPathValid(att.getSrcUri()) &&
                            ImageUtil.isGifImage(att.getSrcUri()))
                        localPath = att.getSrcUri();
                    else if(isGifImageByMime){
                        String srcUri = att.getSrcUri();
                        if(FileUtil.checkPathValid(srcUri)){
                            Log.i("BitmapWorkerTask","load img by local path:"+srcUri+",k:"+
                                    att.getKey()+",tk:"+att.getThumbKey());
                            //check src uri
                            cacheLoadedPath(srcUri);
                            localPath = srcUri;
                        }else{
                            //check path by image key and thumb key
                            //get target image name
                            String imagePath = FileUtil.getImagePathByWith(message.getWith(),isSecMsg);
                            String srcImagePath;
                            // Encrypted messages use the shortened key as the file name; others
                            // use the local name derived from the key.
                            if("encryption".equals(message.getSecurity())){
                                srcImagePath = imagePath+ImageUtil.
                                        decreaseFileNameLength(att.getKey());
                            }else{
                                srcImagePath = imagePath+ImageUtil.
                                        getLocalSrcImageNameByKey(att.getKey());
                            }
                            if(FileUtil.checkPathValid(srcImagePath)){
                                Log.i("BitmapWorkerTask","load img by generated path:"+srcImagePath);
                                cacheLoadedPath(srcImagePath);
                                localPath = srcImagePath;
                            }else{
                                //download it here
                                Log.w("BitmapWorkerTask","gif image is not download to local so download it now");
                                // The download runs on the io scheduler and caches each emitted
                                // path. Meanwhile localPath keeps the thumbnail path and is
                                // returned at once.
                                GlideImageManager.getInstance().downloadGifBitmapWithRX(message,isRefMsg)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new RxObserver(){
                                            @Override
                                            public void onNext(Object o) {
                                                onNext((String)o);
                                            }

                                            public void onNext(String path){
                                                cacheLoadedPath(path);
                                            }
                                        });
                            }
                        }
                    }
                }
            }catch (Exception e){
                GardeRexUtils.logException(e);
            }
            return localPath;
        } catch (Exception exp) {
            GardeRexUtils.logException(exp);
            return null;
        }
    }
    protected void onThumbnailLoaded(final String localPath) {
        // Nothing is cached or posted when the task was cancelled or when size, message or the
        // path is missing.
        if(isCancelled() || size == null || message == null || localPath == null){
            Log.w("BitmapWorkerTask","is cancel or params is null:"+size+","+localPath);
            return;
        }
        Log.i("BitmapWorkerTask","load success ,id:"+message.getUniqueId()+",localPah:"+
                localPath+",isExist:"+FileUtil.isFileExist(localPath));
        GlideImageManager.getInstance().addCachedPath(message.getUniqueId(),isRefMsg,localPath);
        EventBusUtils.sendEvent(new ImageLoadedEvent(message,isRefMsg,isFullSize,size,false));
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadThumbnail((Void[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onThumbnailLoaded((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Setters are to be called before execution; loadThumbnail reads message, isRefMsg and size on
     * the background thread.
     */
    public void setCurrentMsg(ChatMessage msg){
        message = msg;
    }

    public void setIsRefMsg(boolean isRefMsg){
        this.isRefMsg = isRefMsg;
    }

    public void setWH(int[] size){
        this.size = size;
    }
}
