/*
 * Sends a chat message's attachment to cloud storage and writes the resulting keys, sizes and URLs
 * back onto the message's attachment. uploadAllAttachments resolves the session id and builds an
 * upload descriptor for the main file, encrypting it into the cache first unless the message is
 * plain. It then builds one for the thumbnail, uploads the main file, and starts the thumbnail
 * upload only if uploadSucceeded is set when startUpload returns. The upload observer retries on
 * the server's backup clouds when an error counts as retryable, reports final failure through
 * sendCallback with status "error", and calls the onUploadFinished hook once the last needed part
 * is stored. Fields such as fileName, thumbFileName, width, height, totalSize and uploadedBytes
 * are filled by these steps in that order and read by later ones, including updateMessageStorage.
 */
package garderex.worker;

import app.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AllUploadInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.CloudData;
import ak.im.module.Server;
import ak.im.module.TokenException;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.BitmapUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.SessionUtils;
import ak.retrofit.ProgressCallback;
import app.resources.Md5Utils;
import event.ProgressEvent;
import event.SendResult;
import app.event.ToastEvents;
import event.UploadKeyEvent;
import listener.ProgressListener;
import rx.RxObserver;
import task.RecvTask;
import task.UploadCallback;
import callback.SendCallback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Subclasses supply execute, getKeyInfo and usually onUploadFinished; the upload pipeline here
 * keeps its progress and results in instance fields, so one instance serves one message send.
 */
public abstract class BaseSendMsgHandler implements RecvTask {
    /**
     * Null when the instance was built through the uniqueId-only constructor, in which case the
     * upload methods cannot be used.
     */
    protected final ChatMessage message;
    protected final SendCallback sendCallback;
    protected String uniqueId;
    Message xmppMessage;
    /**
     * Taken from the message at construction and refilled by uploadAllAttachments if still null;
     * the upload observer writes keys, sizes and URLs into this object.
     */
    Attachment attachment;
    AKeyManager.KeyInfo keyInfo;

    /**
     * Attachment kind codes stored in AllUploadInfo.type and matched in startUpload's switch;
     * file, file thumbnail and audio use the literal codes 6, 7 and 8 instead.
     */
    final int TYPE_IMAGE_ORIGIN = 1;
    final int TYPE_ANTI_SHOT_ORIGIN = 2;
    final int TYPE_IMAGE_THUMB = 3;
    final int TYPE_VIDEO = 4;
    final int TYPE_VIDEO_THUMB = 5;

    /**
     * Set by uploadAllAttachments from the main source path; buildThumbUploadInfo also uses it to
     * name a generated file thumbnail, so it must be set before that call.
     */
    String fileName; //上传文件名
    int progress;
    /**
     * Set by buildThumbUploadInfo; an empty value lets an audio upload finish the send on its own.
     */
    String thumbFileName;//缩略图文件名
    /**
     * Filled by prepareFilePath from the attachment's size string, or from the file length when
     * that is empty or unparsable. Because a later call only falls back to the file length while
     * this is still zero or less, the thumbnail's call keeps the main file's value.
     */
    private long fileSize; //原始文件大小
    /**
     * Non-null only for "file" messages; it is passed to the encryption step so encryption
     * progress is reported as SEND_PROGRESS events.
     */
    private final ProgressListener progressListener;
    protected String sessionId = null;
    /**
     * Set by onNext of any accepted upload result; uploadAllAttachments reads it right after the
     * main startUpload call to choose between failing and uploading the thumbnail.
     */
    private boolean uploadSucceeded = false;
    Garderex.GetSeaweedfsUploadTokenResponse tokenResponse = null;

    /**
     * Builds a handler with no message and no callback, so the attachment and progress listener
     * stay null.
     */
    BaseSendMsgHandler(boolean waitForConnection, String uniqueId) {
        this(waitForConnection, null, null, uniqueId);
    }

    /**
     * Uses the message's unique id, or "" when the message is null.
     */
    BaseSendMsgHandler(boolean waitForConnection, final ChatMessage message, SendCallback sendCallback) {
        this(waitForConnection, message, sendCallback, message != null ? message.getUniqueId() : "");
    }

    /**
     * Main constructor; only "file" messages get a progress listener, which forwards the
     * percentage from encryption as a send progress event.
     */
    BaseSendMsgHandler(boolean waitForConnection,
                       final ChatMessage message,
                       SendCallback sendCallback,
                       String uniqueId) {
        this.message = message;
        if (message != null) {
            this.attachment = message.getAttachment();
        }
        this.sendCallback = sendCallback;
        this.waitForConnection = waitForConnection;
        if (message != null && "file".equals(message.getType())) {
            progressListener = (bytesWritten, totalBytes, progress) -> sendProgressEvent(bytesWritten, totalBytes, progress);
        } else {
            progressListener = null;
        }
        this.uniqueId = uniqueId;
    }

    /**
     * Returns the path that will actually be uploaded: an encrypted copy in the global cache for
     * non-plain messages, a temp copy for plain vault files, or the original path otherwise. It
     * also records fileSize as a side effect.
     */
    private String prepareFilePath(String originalPath, ProgressListener listener, Object object, String key) {
        File file = null;
        if (FileUtil.checkPathValid(originalPath)) {
            file = new File(originalPath);
        } else {
            // Create a file path could be used in file:// scheme
            Uri uri = Uri.parse(originalPath);
            file = new File(uri.getEncodedPath());
        }
        String fileAbsolutePathSaved = file.getAbsolutePath();
        // Vault paths keep their original string because the vault helpers below recognise them by
        // that form.
        fileAbsolutePathSaved = FileUtil.isVaultPath(originalPath) ? originalPath : fileAbsolutePathSaved;
        boolean isEncrypt = false;
        if (message != null) {
            // Any security value other than "plain" means the file is encrypted before upload; the
            // security value must be non-null here.
            isEncrypt = !message.getSecurity().equals("plain");
            if (message.getAttachment() != null) {
                String sizeStr = message.getAttachment().getSize();
                if (!TextUtils.isEmpty(sizeStr)) {
                    // A malformed size string is only logged, leaving fileSize at its previous
                    // value.
                    try {
                        fileSize = Long.parseLong(sizeStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Falls back to the length of the file on disk when no positive size came from the
        // attachment.
        if (fileSize <= 0) {
            fileSize = file.length();
        }

        if (isEncrypt) {
            AKeyManager.KeyInfo info = getKeyInfo();
            // Without key material the upload cannot proceed, so this exception propagates out of
            // buildUploadInfo and uploadAllAttachments.
            if (info == null) {
                throw new IllegalStateException("null info do not upload");
            }
            Log.i("BaseSendMsgHandler", "encryption the file " + fileAbsolutePathSaved + " start on "
                    + DateUtils.getCurDateStr() + ",file is exist:" + FileUtil.isFileExist(fileAbsolutePathSaved));
            String oriName = file.getName();
            // The encrypted output is named after the source file plus ".encr" in the global
            // cache; onNext deletes such ".encr" files after a successful upload.
            String path = FileUtil.getGlobalCachePath() + oriName + ".encr";
            boolean success = false;
            // In the newer scheme one HKDF output of keyLen + ivLen bytes is derived from the
            // secret key and split in order: with keyLen 4 and ivLen 2, bytes 0–3 become the key
            // and bytes 4–5 the IV.
            if (AppConfigManager.getInstance().isUseNewEncryptFile()) {
                int keyLen = AKCEncryptWrapper.getInstance().NativeEncryptKeyLen();
                int ivLen = AKCEncryptWrapper.getInstance().NativeEncryptIvLen();
                byte[] newKey = AKCEncryptWrapper.getInstance().NativeHKDF(info.secretKey, keyLen + ivLen);
                Log.d("enc","new key1 is "+newKey);
                byte[] aesKey = new byte[keyLen];
                byte[] aesIv = new byte[ivLen];
                // split the derived bytes into key and iv
                for(int x = 0; x<newKey.length; x ++){
                    if(x<keyLen){
                        aesKey[x] = newKey[x];
                    }else {
                        aesIv[x-keyLen] = newKey[x];
                    }
                }
                success = AKeyManager.getInstance().newEncryptFile(fileAbsolutePathSaved, path, aesKey, aesIv, listener);
            } else {
                // The older scheme uses the key and IV stored directly in the key info.
                success =  AKeyManager.getInstance().newEncryptFile(fileAbsolutePathSaved, path, info.aesKey, info.aesIv, listener);
            }
            // The caller's upload key gets the ".encr" suffix and is stored back on the
            // AllUploadInfo passed in, so the stored key matches the encrypted file.
            if (!TextUtils.isEmpty(key)) {
                key = key + ".encr";
                if (object instanceof AllUploadInfo) {
                    ((AllUploadInfo) object).qiNiuKey = key;
                }
            }

            Log.i("BaseSendMsgHandler", "encryption the file " + fileAbsolutePathSaved + " end on "
                    + DateUtils.getCurDateStr() + ",newEncryptFile is success:" + success);
            // A failed encryption is only logged; the cache path is still returned, and
            // buildUploadInfo then measures its length.
            if (!FileUtil.isFileExist(path)) {
                Log.i("BaseSendMsgHandler", "encryption the file failed ,path is " + path);
            }
            return path;
        } else {
            // Plain vault files are copied to a temp file first; if the copy fails the original
            // vault path is returned unchanged.
            if (FileUtil.isVaultPath(originalPath) && FileUtil.isFileExist(originalPath)) {
                //私密文件不用加密,但需要从保险柜中copy出来
                File copyFile = FileUtil.copyVaultFileToTemp(originalPath);
                if(copyFile != null && copyFile.exists()) {
                    return copyFile.getAbsolutePath();
                }
            }
        }
        return originalPath;
    }

    /**
     * Only the percentage reaches the event; the byte counts are not used.
     */
    private void sendProgressEvent(long current, long total, int progress) {
        EventBusUtils.sendEvent(new ProgressEvent(ProgressEvent.SEND_PROGRESS, progress, message));
    }

    @Override
    public abstract void execute();

    /**
     * Supplies the key material for attachment encryption; returning null makes prepareFilePath
     * throw.
     */
    protected abstract AKeyManager.KeyInfo getKeyInfo();

    /**
     * True only when the attachment has a thumbnail key, either a file key or an origin key, and a
     * base64 file key; false when there is no attachment. Requires a non-null message.
     */
    protected boolean hasEncryptionKeys() {
        Attachment attachment = message.getAttachment();
        if (attachment != null) {
            String thumbKey = attachment.getThumbKey();
            String key = attachment.getKey();
            String originKey = attachment.getOriginKey();
            String fileKey = attachment.getFileKeyBase64();

            return !TextUtils.isEmpty(thumbKey)           // has thumb key
                    && (!TextUtils.isEmpty(key) || !TextUtils.isEmpty(originKey))          // has file key
                    && !TextUtils.isEmpty(fileKey);
        }
        return false;
    }

    private boolean waitForConnection;

    /**
     * Polls the XMPP connection once a second and gives up after ten sleeps (about ten seconds),
     * returning even if still disconnected. An interrupted sleep is swallowed and does not advance
     * the counter.
     */
    void waitForXmppConnection() {
        if (waitForConnection) {
            int cnt = 0;
            while (XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().isConnected() == false) {
                Log.d("BaseSendMsgHandler", "xmpp disConnected ");
                try {
                    Thread.sleep(1000L);
                    if (++cnt == 10) { // try to send after 10 seconds
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 1 only for image messages whose peer's user name is "customerservice"; such uploads
     * get a ".png" suffix on their keys.
     */
    private int isCustomerServiceImage(ChatMessage msg){
        String from = UserManager.getInstance().getUserNameByJid(msg.getWith());
        if("customerservice".equals(from)){
            if("image".equals(msg.getType())){
                return 1;
            }else {
                return 0;
            }
        }else {
            return 0;
        }
    }

    /**
     * Builds the upload descriptor for one file. The key is keyPrefix + "_" + MD5 of nanoTime and
     * the file name + suffix, so prefix "aws" and a customer service image give "aws_<md5>.png".
     */
    private AllUploadInfo buildUploadInfo(String keyPrefix,
                                          ProgressListener progressListener,
                                          String path,
                                          Garderex.ChatType chatType,
                                          boolean isThumb,
                                          int isCustomerServiceImage) {
        AllUploadInfo info = new AllUploadInfo();
        String fileName = new File(path).getName();
        String newFileName = Md5Utils.MD5Encode(System.nanoTime() + "_" + fileName);
        String suffix = "";
        if(isCustomerServiceImage == 1){
            suffix = ".png";
        }
        newFileName = keyPrefix + "_" + newFileName + suffix;
        // prepareFilePath may encrypt, so the lengths below describe the file actually uploaded,
        // while absolutePath keeps the source path.
        String finalPath = prepareFilePath(path, progressListener, info, newFileName);
        File file = new File(finalPath);
        info.originFileLen = file.length();
        info.uploadFile = file;
        info.uploadFileLen = file.length();
        info.chatType = chatType;
        info.absolutePath = path;
        info.isThumb = isThumb;
        info.isEncrypted = !message.getSecurity().equals("plain");
        info.uri = Uri.parse(finalPath);
        info.qiNiuKey = newFileName;
        Log.i("BaseSendMsgHandler", "getAllUploadInfo path is " + info.toString());
        info.sessionId = sessionId;
        info.with = message.getWith();
        info.recordType = Garderex.RecordType.Chat;
        return info;
    }

    /**
     * Builds the thumbnail upload for video, image, and image-like file messages, generating and
     * saving the thumbnail where needed and setting width and height. It returns null when there
     * is no attachment, when a thumbnail cannot be read or saved, or when the thumbnail file does
     * not exist at the end.
     */
    AllUploadInfo buildThumbUploadInfo(String mime, String keyPrefix, Garderex.ChatType chatType) {
        int type = -1;
        String thumbPath = null;
        AllUploadInfo infoForThumb = null;
        Attachment attachment = this.message.getAttachment();
        if (attachment == null) {
            Log.i("BaseSendMsgHandler", "getAllUploadInfoForThumb attachment is null");
            return infoForThumb;
        }
        thumbPath = attachment.getThumbUri();
        if ("video".equals(mime)) {
            type = TYPE_VIDEO_THUMB;
            // A trailing ".decr" is stripped, e.g. "v.jpg.decr" becomes "v.jpg", and that stripped
            // path is what gets uploaded.
            if (thumbPath.endsWith(".decr")) {
                thumbPath = thumbPath.substring(0, thumbPath.length() - ".decr".length());
            }
            thumbFileName = FileUtil.getFileNameByPath(thumbPath);
            width = this.message.getAttachment().getWidth();
            height = this.message.getAttachment().getHeight();
            // Falls back to the thumbnail bitmap's own size when the attachment has no usable
            // dimensions; the bitmap is recycled right after.
            if (width <= 0 || height <= 0) {
                Bitmap bitmap = FileUtil.readBitmapFromLocalFile(thumbPath);
                if (bitmap != null) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    bitmap.recycle();
                }
            }
        } else if ("file".equals(mime) && (message.isImageFile() || !TextUtils.isEmpty(attachment.getThumbKey()))) {
            type = 7; // file thumbnail
            thumbFileName = FileUtil.getFileNameByPath(thumbPath);
            // When the recorded thumbnail path is unusable, a scaled thumbnail is generated from
            // the source file and saved under a cache path built from fileName.
            if (!FileUtil.checkPathValid(thumbPath)) {
                Bitmap bitmap;
                String path = message.getAttachment().getSrcUri();
                thumbPath = GardeRexUtils.generateThumbnailPath(FileUtil.getGlobalCachePath() + fileName);
                bitmap = FileUtil.readBitmapFromLocalFile(path);
                if (bitmap != null) {
                    int[] borders = GardeRexUtils.calculateScaledSize(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = ImageUtil.zoomBitmap(bitmap, borders[0], borders[1]);
                    thumbFileName = FileUtil.getFileNameByPath(thumbPath);
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    try {
                        ImageUtil.saveImage(bitmap, thumbPath);
                    } catch (Exception e) {
                        // On a save failure a toast is sent only if the storage check passes,
                        // saying either that the source file is missing or that storage is full,
                        // and no thumbnail upload is built.
                        e.printStackTrace();
                        if (FileUtil.checkSdcardCapability()) {
                            File file = new File(message.getAttachment().getSrcUri());
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(!file.exists() ? R.string.media_file_does_not : R.string.sdcard_full_your_msg_can_not_display));
                        }
                        Log.i("BaseSendMsgHandler", "saveImage failed");
                        return null;
                    }
                } else {
                    // An unreadable source means the file is treated as a plain file from now on,
                    // with its thumbnail URI cleared.
                    this.message.setImageFile(false);
                    this.message.getAttachment().setThumbUri("");
                    Log.i("BaseSendMsgHandler", "readBitmapFromLocalFile failed");
                    return null;
                }
                this.message.getAttachment().setThumbUri(thumbPath);
            } else {
                width = this.message.getAttachment().getWidth();
                height = this.message.getAttachment().getHeight();
            }
        } else if ("image".equals(mime)) {
            type = TYPE_IMAGE_THUMB;
            Bitmap bmThumb = null;
            // Anti-screenshot images get a scaled, blurred (radius 40) thumbnail saved next to the
            // origin file as originUri + ".thumb"; width and height come from the full-size
            // original, not the thumbnail.
            if(message.getAttachment().getAntiShot() == 1){
                thumbPath = message.getAttachment().getOriginUri()+".thumb";
                Bitmap originBitmap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getOriginUri());
                if(originBitmap == null) {
                    Log.w("BaseSendMsgHandler", "original bitmap is null");
                    return null;
                }
                width = originBitmap.getWidth();
                height = originBitmap.getHeight();
                int[] borders = GardeRexUtils.calculateScaledSize(originBitmap.getWidth(), originBitmap.getHeight());
                bmThumb = BitmapUtils.doBlur(ImageUtil.zoomBitmap(originBitmap, borders[0], borders[1]), 40, false);
            }else {
                thumbPath = GardeRexUtils.generateThumbnailPath(this.message.getAttachment().getSrcUri());
                // An existing generated thumbnail is reused; it is decoded only when the
                // attachment lacks dimensions, and in that case it is saved again to the same path
                // below.
                if (FileUtil.checkPathValid(thumbPath)) {
                    width = this.message.getAttachment().getWidth();
                    height = this.message.getAttachment().getHeight();
                    if (width <= 0 || height <= 0) {
                        bmThumb = FileUtil.readBitmapFromLocalFile(thumbPath);
                        if (bmThumb != null) {
                            width = bmThumb.getWidth();
                            height = bmThumb.getHeight();
                        }
                    }
                } else {
                    // With no thumbnail on disk, one is made by scaling the source image; an
                    // unreadable source aborts with null.
                    Bitmap bitmap = FileUtil.readBitmapFromLocalFile(this.message.getAttachment().getSrcUri());
                    if (bitmap != null) {
                        int[] borders = GardeRexUtils.calculateScaledSize(bitmap.getWidth(), bitmap.getHeight());
                        bmThumb = ImageUtil.zoomBitmap(bitmap, borders[0], borders[1]);
                        width = bmThumb.getWidth();
                        height = bmThumb.getHeight();
                    } else {
                        Log.w("BaseSendMsgHandler", "thumb nail is null");
                        return null;
                    }
                }
            }

            thumbFileName = FileUtil.getFileNameByPath(thumbPath);
            if (bmThumb != null) {
                // A save failure here only toasts; the existence check after this branch decides
                // whether a thumbnail upload is built.
                try {
                    ImageUtil.saveImage(bmThumb, thumbPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (FileUtil.checkSdcardCapability()) {
                        File file = new File(message.getAttachment().getSrcUri());
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(!file.exists() ? R.string.media_file_does_not : R.string.sdcard_full_your_msg_can_not_display));
                    }
                }
            }
            Log.i("BaseSendMsgHandler", "thumbUri is " + thumbPath);
            this.message.getAttachment().setThumbUri(thumbPath);
        }
        // Covers every branch, including mime types that set no type and keep the attachment's
        // thumbnail URI as found.
        if (!FileUtil.isFileExist(thumbPath)) {
            Log.i("BaseSendMsgHandler", "thumbUri is not exist");
            return null;
        }
        // The thumbnail uses the same key prefix as the main file and is flagged as a thumbnail
        // upload.
        infoForThumb = buildUploadInfo(keyPrefix,
                progressListener,
                thumbPath,
                chatType,
                true,
                isCustomerServiceImage(message));
        infoForThumb.type = type;
        infoForThumb.width = width;
        infoForThumb.height = height;
        Log.i("BaseSendMsgHandler", "getAllUploadInfoForThumb finish");
        return infoForThumb;
    }



    /**
     * Anti-screenshot images upload the origin file; every other attachment uploads its source
     * URI.
     */
    private String getSourcePath(){
        if(message.getAttachment().getAntiShot() == 1){
            return message.getAttachment().getOriginUri();
        }
        return message.getAttachment().getSrcUri();
    }

    /**
     * Maps the message type to the code that startUpload switches on: audio 8, file 6, image 1 or
     * anti-screenshot 2, video TYPE_VIDEO, anything else -1.
     */
    private int getAttachmentType(){
        int type = -1;
        String mime = message.getType();
        switch (mime) {
            case "audio":
                type = 8; // audio
                break;
            case "file":
                type = 6; // file
                break;
            case "image": {
                if (message.getAttachment().getAntiShot() == 1) {
                    type = TYPE_ANTI_SHOT_ORIGIN;
                } else {
                    type = TYPE_IMAGE_ORIGIN;
                }
            }
            break;
            case "video":
                type = TYPE_VIDEO;
                break;
            default:
                type = -1;
                break;
        }
        return type;
    }



    /**
     * Reports one combined percentage across the main and thumbnail uploads. With totalSize 1000
     * (900 main + 100 thumbnail), uploadedBytes 900 and progress 50 give 950 * 100 / 1000 = 95.
     */
    private ProgressCallback progressCallback = new ProgressCallback() {//进度

        int lastProgress = 0;

        @Override
        public void onSuccess(Call<String> call, Response<String> response) {
            lastProgress = 0;
        }

        @Override
        public void onFailure(Call<String> call, Throwable throwable) {
            lastProgress = 0;
        }

        @Override
        public void onLoading(long total, long progress) {
            long allTotal = uploadedBytes+progress;
            // Dividing by the larger of totalSize and this request's total keeps the figure from
            // running past 100 when totalSize is smaller than the request's size.
            int temp = (int) (allTotal*100/Math.max(totalSize,total));
            // Repeated percentages are dropped so one event is sent per change.
            if(lastProgress == temp) {
                return;
            }
            lastProgress = temp;
            EventBusUtils.sendEvent(new ProgressEvent(ProgressEvent.UPLOAD_PROGRESS,lastProgress,message));
        }
    };

    /**
     * Maps each upload's id to 1 for success or 2 for failure; the map is shared with
     * FileUtil.uploadFile.
     */
    HashMap uploadResults = new HashMap();

    String pendingKey = null;

    /**
     * Sum of the main and thumbnail upload lengths, set before the first upload starts and used as
     * the progress denominator.
     */
    private long totalSize = 0;
    /**
     * Bytes already counted from a finished main upload; onNext sets it so thumbnail progress adds
     * onto it.
     */
    private long uploadedBytes = 0;
    /**
     * Entry point of the upload flow. cloudType becomes the key prefix, while reason is the cloud
     * name ("aliyun", "aws", "qiniu" or another) that chooses the key scheme in assignUploadKey.
     */
    void uploadAllAttachments(String cloudType,Garderex.ChatType chatType,final String reason) {
        Log.i("BaseSendMsgHandler", "handleAllAttachUpload type is " + reason);
        if (attachment == null) {
            attachment = this.message.getAttachment();
        }
        // Uses the cached session's id, else derives one from the peer's local part and the own
        // user name, e.g. "bob@host" gives "bob".
        AKSessionBean bean = SessionManager.getInstance().getAKSession(message.getWith());
        if (bean != null) {
            sessionId = bean.getSessionId();
        }else {
            String me = AppConfigManager.getInstance().getUsername();
            String otherJid = message.getWith().split("@")[0];
            sessionId = SessionUtils.getSessionIdByName(otherJid,me);
        }

        String path = getSourcePath();
        // The main file is prepared, and encrypted if needed, before the type check below, so this
        // step also runs for unsupported types.
        AllUploadInfo info = buildUploadInfo(cloudType,progressListener,path,chatType,false,isCustomerServiceImage(message));
        assignUploadKey(reason,info);
        int type = getAttachmentType();
        // Unsupported message types fail the send at once without any upload.
        if(type == -1){
            Log.i("BaseSendMsgHandler","other message type");
            message.setStatus("error");
            sendCallback.onSentResult(message, null);
        }else {
            info.type = type;
            fileName = FileUtil.getFileNameByPath(path);
            AllUploadInfo infoForThumb = null;
            // Must run after fileName is set, because a generated file thumbnail is named from it.
            infoForThumb = buildThumbUploadInfo(message.getType(),cloudType,chatType);
            assignUploadKey(reason,infoForThumb);
            Log.i("BaseSendMsgHandler","infoForThumb is "+infoForThumb);
            long startTime = SystemClock.uptimeMillis();
            totalSize = info.uploadFileLen+(infoForThumb == null ? 0 : infoForThumb.uploadFileLen);
            uploadedBytes = 0;

            // Index -1 means the main cloud; on retryable errors startUpload moves through backup
            // clouds from index 0.
            startUpload(reason,info,-1,false);
            Log.i("BaseSendMsgHandler", "cost time1:" + (SystemClock.uptimeMillis() - startTime));

            // A main upload that has not produced an accepted result fails the whole send, and the
            // thumbnail is never uploaded.
            if(!uploadSucceeded) {
                Log.w("BaseSendMsgHandler", "upload original failed");
                message.setStatus("error");
                sendCallback.onSentResult(message, null);
            }else {
                // With a thumbnail, its upload result finishes the send; image and video without
                // one finish here, while file and audio finish from the main upload's result.
                if (infoForThumb != null) {
                    startUpload(reason,infoForThumb, -1, true);
                    Log.i("BaseSendMsgHandler", "cost all time:" + (SystemClock.uptimeMillis() - startTime));
                } else if ("image".equals(message.getType()) || "video".equals(message.getType())) {
                    onUploadFinished();
                }
            }
        }
    }

    /**
     * Only image messages whose source file is a GIF are retyped; other attachments are left as
     * they are.
     */
    void markGifType() {
        if (attachment == null) {
            Log.w("BaseSendMsgHandler", "attachment is null");
            return;
        }

        if ("image".equals(message.getType()) && ImageUtil.isGifImage(attachment.getSrcUri())) {
            attachment.setAkcType("image/gif");
        }
    }

    /**
     * Packs the uploaded keys and file names into the message's storage JSON and attaches it as a
     * property of the outgoing XMPP message.
     */
    void updateMessageStorage(Message xmppMessage, String type, boolean isOriginThumbNail) {
        JSONObject json = new JSONObject();
        // In this branch the existing storage JSON is kept as is, except that orig_msg_id is set
        // to this message's id when it is empty; it must already hold a JSON object.
        if (isOriginThumbNail) {
            JSONObject origin_old = JSON.parseObject(message.getMsgStorage());
            String origin_msg_id = origin_old.getString("orig_msg_id");
            origin_old.put("orig_msg_id", TextUtils.isEmpty(origin_msg_id) ? message.getUniqueId() : origin_msg_id);
            String msgStorage = origin_old.toJSONString();
            message.setMsgStorage(msgStorage);
            MessageManager.addProperty(xmppMessage, "message.prop.storage", msgStorage);
            return;
        }
        JSONArray pathBlockArray = new JSONArray();
        JSONArray fileArray = new JSONArray();
        // Files and audio list the main key and name, plus the thumbnail for files that have a
        // thumbnail key; keys and files stay index-aligned.
        if ("file".equals(type) || "audio".equals(type)) {
            pathBlockArray.add(attachment.getKey());
            fileArray.add(fileName);
            if ("file".equals(type) && !TextUtils.isEmpty(attachment.getThumbKey())) {
                pathBlockArray.add(attachment.getThumbKey());
                fileArray.add(thumbFileName);
            }
            // For "encryption" security the encrypted copy at srcUri + ".encr" is deleted once its
            // key is recorded.
            if("encryption".equals(message.getSecurity())){
                FileUtil.deleteFile(attachment.getSrcUri()+".encr");
            }
        } else if ("image".equals(type) || "video".equals(type)) {
            pathBlockArray.add(attachment.getKey());
            pathBlockArray.add(attachment.getThumbKey());
            fileArray.add(fileName);
            fileArray.add(thumbFileName);
        }
        json.put("keys", pathBlockArray);
        json.put("files", fileArray);
        // The size reported by the cloud for the main upload, taken from onNext.
        json.put("size", uploadedSize);
        json.put("chattype", message.getChatType());
        json.put("with", message.getWith());
        json.put("src", UserManager.getInstance().getUserMe().getJID());
        json.put("orig_msg_id", message.getUniqueId());
        json.put("pre_msg_id", "");
        json.put("file_encrypt_ver", AppConfigManager.getInstance().getServer().getFile_encrypt_ver());
        String msgStorage = json.toJSONString();
        message.setMsgStorage(msgStorage);
        MessageManager.addProperty(xmppMessage, "message.prop.storage", msgStorage);
    }

    /**
     * Set in onNext from the upload result's size for main-file uploads; thumbnail uploads leave
     * it untouched.
     */
    long uploadedSize = 0;
    /**
     * Filled by buildThumbUploadInfo and copied onto the thumbnail's upload info, then into the
     * attachment after upload.
     */
    private int width = 0;
    private int height = 0;
    
    /**
     * Chooses the key the file is stored under: aliyun and aws get a random name derived from the
     * upload file's name plus the ".png" suffix when needed, qiniu reuses qiNiuKey from
     * buildUploadInfo, and other clouds keep uploadKey unchanged. A null info is ignored.
     */
    void assignUploadKey(String reason,AllUploadInfo info) {

        if(info==null){
            return;
        }
        String fileNameSource = info.uploadFile.getName();
        String suffix = isCustomerServiceImage(message) == 1 ? ".png" : "";
        if ("aliyun".equals(reason)) {
            info.uploadKey = FileUtil.getRandomFileNameForAliyun(fileNameSource) + suffix;
            info.attType = (this.message.getAttachment() != null) ? this.message.getAttachment().getAttType() : -1;
        } else if ("aws".equals(reason)) {
            info.uploadKey = FileUtil.getRandomFileNameForAliyun(fileNameSource) + suffix;
            info.attType = (this.message.getAttachment() != null) ? this.message.getAttachment().getAttType() : -1;
        } else if ("qiniu".equals(reason)) {
            info.attType = (this.message.getAttachment() != null) ? this.message.getAttachment().getAttType() : -1;
            info.uploadKey = info.qiNiuKey;
        } else {
            // A missing attachment or any other failure while reading the type leaves attType at
            // -1.
            int attType = -1;
            try {
                attType = this.message.getAttachment().getAttType();
            } catch (Exception e) {
            }
            info.attType = attType;
        }
    }


    /**
     * True when read-only sending is forced globally; otherwise every condition must hold: the
     * peer is neither the assistant nor the user, the attachment is not an emoticon, the session
     * is read-only, the content is reviewable, the file name qualifies and the peer is not a bot
     * or channel. The attachment must be non-null.
     */
    protected boolean isOnlyReadSend(final Attachment attachment, ChatMessage message) {
        boolean assistant;
        boolean me;
        boolean notEmotion;
        boolean onlyReadSession = false;
        boolean canReview = false;
        boolean isOnlyReadStatus;
        boolean isNotBotOrChannel;

        if (AppConfigManager.getInstance().isOnlyReadSession()) {
            Log.i("BaseSendMsgHandler", "force read send");
            return true;
        } else {

            assistant = GardeRexUtils.isAKeyAssistant(message.getWith());
            me = UserManager.getInstance().isUserMebyJID(message.getWith());
            notEmotion = !attachment.isEmoticon();
            onlyReadSession = SessionManager.getInstance().getReadStatusByWith(message.getWith());
            // Images and videos are always reviewable; other files are judged by name, with
            // directories flagged by their type.
            canReview = "video".equals(message.getType()) || "image".equals(message.getType())
                || FileUtil.judgeCanReviewByFileName(attachment.getFilename(),
                "directory".equals(attachment.getAkcType()));
            isOnlyReadStatus = AppConfigManager.getInstance().judgeOnlyReadByFileName(attachment.getFilename(), "directory".equals(attachment.getAkcType()), message);
            isNotBotOrChannel =  !UserManager.getInstance().isBotOrChannel(message.getWith());
            Log.i("BaseSendMsgHandler", "judgeIsSendWithOnlyReadStatus " + (!assistant && !me) + "*"
                + notEmotion
                + "*"  + onlyReadSession
                + "*" + canReview
                + "*" + isOnlyReadStatus
                + "*" + isNotBotOrChannel);
            return !assistant
                && !me
                && notEmotion
                && onlyReadSession
                && canReview
                && isOnlyReadStatus
                && isNotBotOrChannel;
        }
    }

    protected void removeTransformEntry() {
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    /**
     * Marks the message as errored and reports it through the callback with no result.
     */
    void markSendFailed() {

        message.setStatus("error");
        sendCallback.onSentResult(message, null);
    }
    /**
     * Hook run once the last needed part is uploaded: after a thumbnail, after a file or audio
     * with no thumbnail to follow, or after image or video with no thumbnail info.
     */
    protected void onUploadFinished(){};

    /**
     * Uploads one file to the cloud named by reason, where upload_cloud_index -1 is the main cloud
     * and 0 or more a backup index; the observer stores the result on the attachment or retries on
     * the next backup.
     */
    void startUpload(String reason,
                     final AllUploadInfo info,
                     int upload_cloud_index,
                     boolean isThumb){
        long startTime = System.currentTimeMillis();
        FileUtil.uploadFile(reason,
                info,
                upload_cloud_index,
                false,
                false,
                uploadResults,
                progressCallback,
                new UploadCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject response) {
                        // Success is recorded only when the response parses into an attachment
                        // with a non-empty key.
                        Attachment attachment = Attachment.loads(response);
                        if (attachment != null && !TextUtils.isEmpty(attachment.getKey())) {
                            uploadResults.put(info.id, 1);
                        } else {
                            uploadResults.put(info.id, 2);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (exception!= null) {
                            exception.getMessage();
                        }
                        GardeRexUtils.logException(exception);
                        uploadResults.put(info.id, 2);
                    }

                    @Override
                    public void onProcess(long current, long total) {
                        Log.i("BaseSendMsgHandler","check current:"+current+",total:"+total+",all total:"+totalSize+",all cur:"+uploadedBytes+"**"+message.getUniqueId());
                        AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
                        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                            long sentBytes = 0;
                            // Thumbnail bytes are added to the finished main upload's bytes;
                            // main-upload bytes are capped at totalSize.
                            if(isThumb){
                                sentBytes = uploadedBytes+current;
                            }else {
                                sentBytes  = Math.min(current,totalSize);
                            }
                            sendCallback.onProgress(sentBytes, totalSize, message);

                        } else {
                            onFailure(null);
                        }
                    }
                }).subscribe(new RxObserver<UploadFileResult>() {

            @Override
            public void onNext(UploadFileResult uploadFileResult) {

                Log.i("BaseSendMsgHandler","upload file success");
                String retKey = uploadFileResult.getmName();
                long retSize = uploadFileResult.getmSize();
                // A result is rejected only when it has both an empty name and a negative size.
                if(TextUtils.isEmpty(retKey) && retSize < 0){
                    Log.w("BaseSendMsgHandler", "upload file failed:" + uploadFileResult);
                    return;
                }
                uploadSucceeded = true;
                String uploadKey = info.uploadKey;
                if(AKCAppConfiguration.INSTANCE.canShowTest()){
                    EventBusUtils.sendEvent(new UploadKeyEvent(uploadKey));
                }
                String upload_condition = "";
                Server server = AppConfigManager.getInstance().getServer();
                // On a backup cloud the attachment records "<cloud type>_<bucket>" as its storage
                // id; a main-cloud success calls enableMainCloud(-1) instead.
                if(server != null && upload_cloud_index != -1){
                    CloudData currentCloudData = server.getCloudDataByIndex(upload_cloud_index);
                    String currentCloudFsid = currentCloudData.getCloud_type()+"_"+currentCloudData.getBucket_name();
                    upload_condition = currentCloudFsid;
                }else {
                    if(server != null){
                        server.enableMainCloud(-1);
                    }
                }

                String url = uploadFileResult.getCompleteLink();
                Log.i("BaseSendMsgHandler","final uploadFile success:"+url+",key"+uploadKey);
                try {
                    switch (info.type) {
                        // Origin image: uploadedBytes takes the upload length so the thumbnail's
                        // progress adds onto it.
                        case TYPE_IMAGE_ORIGIN: {
                            uploadedSize = retSize;
                            attachment.setKey(uploadKey);
                            attachment.setSize(Long.toString(info.uploadFileLen));
                            uploadedBytes = info.uploadFileLen;
                            attachment.setOriginFileUrl(url);
                            attachment.setFileUrl(url);
                            if(!upload_condition.isEmpty()){
                                attachment.setCloudfsid(upload_condition);
                            }
                            break;
                        }
                        // Anti-screenshot images also store the origin key and the original file
                        // size.
                        case TYPE_ANTI_SHOT_ORIGIN: {
                            uploadedSize = retSize;
                            attachment.setOriginSize(Long.toString(fileSize));
                            attachment.setOriginKey(uploadKey);
                            attachment.setKey(uploadKey);
                            attachment.setSize(Long.toString(info.uploadFileLen));
                            uploadedBytes = info.uploadFileLen;
                            attachment.setOriginFileUrl(url);
                            attachment.setFileUrl(url);
                            if(!upload_condition.isEmpty()){
                                attachment.setOrigincloudfsid(upload_condition);
                            }
                            break;
                        }

                        // A thumbnail is always the last part uploaded, so its result finishes the
                        // send.
                        case TYPE_VIDEO_THUMB:
                        case TYPE_IMAGE_THUMB:
                        case 7: { // file thumbnail
                            attachment.setThumbKey(uploadKey);
                            attachment.setWidth(Integer.toString(info.width));
                            attachment.setHeight(Integer.toString(info.height));
                            attachment.setThumbSize(Long.toString(info.uploadFileLen));
                            attachment.setThumbFileUrl(url);
                            if(!upload_condition.isEmpty()){
                                attachment.setThumbcloudfsid(upload_condition);
                            }
                            onUploadFinished();
                            break;
                        }
                        // Video records the original file size, not the upload length, and waits
                        // for its thumbnail to finish.
                        case TYPE_VIDEO: {
                            uploadedBytes = info.uploadFileLen;
                            uploadedSize = retSize;
                            attachment.setKey(uploadKey);
                            attachment.setOriginFileUrl(url);
                            attachment.setFileUrl(url);
                            attachment.setSize(Long.toString(fileSize));
                            if(!upload_condition.isEmpty()){
                                attachment.setCloudfsid(upload_condition);
                            }
                        }
                        break;
                        case 6: { // file
                            uploadedSize = retSize;
                            attachment.setKey(uploadKey);
                            attachment.setSize(Long.toString(fileSize));
                            attachment.setOriginFileUrl(url);
                            attachment.setFileUrl(url);
                            // without a thumbnail to upload, the file upload finishes the send
                            if (!message.isImageFile() && TextUtils.isEmpty(attachment.getThumbKey())) {
                                onUploadFinished();
                            }
                            if(!upload_condition.isEmpty()){
                                attachment.setCloudfsid(upload_condition);
                            }
                            break;
                        }
                        case 8: { // audio
                            uploadedSize = retSize;
                            attachment.setKey(uploadKey);
                            attachment.setOriginFileUrl(url);
                            attachment.setFileUrl(url);
                            attachment.setSize(Long.toString(fileSize));
                            if(!upload_condition.isEmpty()){
                                attachment.setCloudfsid(upload_condition);
                            }
                            // Audio finishes here only while no thumbnail name has been set.
                            if (TextUtils.isEmpty(thumbFileName)) {
                                onUploadFinished();
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Logs a successful upload ("res" 0) with cloud type, main or backup, size,
                    // duration and key.
                    HashMap<String, String> mapLog = new HashMap<>();
                    mapLog.put("t",""+ Server.cloudTypeValue(reason));
                    mapLog.put("c",upload_cloud_index == -1 ? "0" : "1");
                    mapLog.put("s", info.uploadFileLen+"");
                    mapLog.put("e","0");
                    mapLog.put("res","0");
                    mapLog.put("tt",(System.currentTimeMillis()-startTime)+"");
                    mapLog.put("k",info.uploadKey);
                    AKCCheckPoint.logErrorForUpload(mapLog,info.id);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.i("BaseSendMsgHandler","handleUploadResult error is "+e1.getMessage());
                    MessageManager.remindSendEventFinish(message, null);
                    markSendFailed();
                }
                // The encrypted temp copy is deleted once its upload has succeeded.
                String path = info.uploadFile.getAbsolutePath();
                if(!TextUtils.isEmpty(path) && path.endsWith(".encr")) {
                    Log.i("BaseSendMsgHandler", "delet uploadInfo is "+path);
                    FileUtil.deleteFile(path);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

                String error = ""+reason+"_"+upload_cloud_index;
                Server currentServer = AppConfigManager.getInstance().getServer();
                boolean isRetryError = FileUtil.dealUploadFailed(e,info.id,error);
                // Retries only while a later backup exists: with three backups the indexes go -1,
                // 0, 1, 2, and a failure at 2 is final.
                if(isRetryError && currentServer != null && !currentServer.getBackupClouds().isEmpty() && upload_cloud_index < currentServer.getBackupClouds().size()-1){

                    int nextIndex = (upload_cloud_index == -1) ? 0 : upload_cloud_index + 1;
                    // Disables the cloud that just failed before starting the next attempt with
                    // the same upload info.
                    currentServer.disableMainCloud(upload_cloud_index,e);
                    CloudData newCloudData = currentServer.getBackupClouds().get(nextIndex);
                    startUpload(newCloudData.getCloud_type(),info,nextIndex,isThumb);
                }else {
                    GardeRexUtils.logException(e);
                    TokenException exception = null;
                    SendResult result = null;
                    // Only a TokenException passes a result to the callback; other errors report
                    // null.
                    if (e instanceof TokenException) {
                        exception = (TokenException) e;
                        result = new SendResult(exception.mResult);
                        Log.w("BaseSendMsgHandler", "upload file failed:" + exception.mResult.toString());
                    }
                    MessageManager.remindSendEventFinish(message, exception);
                    message.setStatus("error");
                    sendCallback.onSentResult(message, result);

                    Log.w("BaseSendMsgHandler", "upload file failed");
                    HashMap<String, String> mapLog = new HashMap<>();
                    mapLog.put("t",""+Server.cloudTypeValue(reason));
                    mapLog.put("c",upload_cloud_index == -1 ? "0" : "1");
                    mapLog.put("s", info.uploadFileLen+"");
                    mapLog.put("e","0");
                    mapLog.put("res","1");
                    mapLog.put("tt",(System.currentTimeMillis()-startTime)+"");
                    mapLog.put("k",info.uploadKey);
                    AKCCheckPoint.logErrorForUpload(mapLog,info.id);
                }
            }
        });
    }
}
