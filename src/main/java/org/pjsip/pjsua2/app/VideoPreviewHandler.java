package org.pjsip.pjsua2.app;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * Shows the local camera preview of a one-to-one video call on a TextureView: while active, the
 * view's surface is handed to the call's capture preview.
 */
public class VideoPreviewHandler implements TextureView.SurfaceTextureListener {
    /** Set by the call screen: true while the preview is to be drawn. */
    public boolean videoPreviewActive;

    private final SipCall call;
    private final VideoWindowHandle previewHandle = new VideoWindowHandle();

    public VideoPreviewHandler(SipCall call, TextureView view) {
        this.call = call;
        view.setSurfaceTextureListener(this);
        if (view.getSurfaceTexture() != null) {
            attach(view.getSurfaceTexture());
        }
    }

    /** The surface the preview is drawn on, or null while there is none or the preview is off. */
    public Surface getPreviewSurface() {
        return videoPreviewActive ? previewHandle.getHandle().getWindow() : null;
    }

    public SipCall getCall() {
        return call;
    }

    private void attach(SurfaceTexture texture) {
        previewHandle.getHandle().setWindow(new Surface(texture));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        attach(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Surface old = previewHandle.getHandle().getWindow();
        previewHandle.getHandle().setWindow(null);
        if (old != null) {
            old.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
