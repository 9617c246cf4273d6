/*
 * Handles image events from the SubsamplingScaleImageView that PhotoPreview creates, and acts only
 * on a full image load error. On that error it logs the path and deletes the file at that path. If
 * the preview holds a chat message, it also posts an ImageLoadErrorEvent with the message's unique
 * id.
 */
package im.ui.view;

import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import app.event.ImageLoadErrorEvent;

/**
 * 图片加载监听
 */
class ImageLoadListener implements SubsamplingScaleImageView.OnImageEventListener {

    final PhotoPreview preview;
    final String path;

    ImageLoadListener(PhotoPreview preview, String path) {
        this.preview = preview;
        this.path = path;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onImageLoaded() {
    }

    @Override
    public void onPreviewLoadError(Exception e) {
    }

    @Override
    public void onImageLoadError(Exception e) {
        Log.i("PhotoPreview", "onImageLoadError path is " + path);
        // This is the stored path from displayImageByPath, so for a vault file the original is
        // deleted, not the temp copy.
        FileUtil.deleteFile(this.path);
        if (preview.chatMessage != null) {
            EventBusUtils.sendEvent(new ImageLoadErrorEvent(preview.chatMessage.getUniqueId()));
        }
    }

    @Override
    public void onTileLoadError(Exception e) {
    }

    @Override
    public void onPreviewReleased() {
    }
}
