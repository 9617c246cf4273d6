package app.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The phone's camera for the start command and the tests (the host has none): a back and a front
 * camera (camera2), a surface for each TextureView once it is shown, a null handler taken as the
 * current thread's, as the phone takes it, and a recorder that writes its clip where it was told
 * when it stops, as long as the phone's clock ran between its start and stop. Use with
 * {@code @Config(shadows = {PhoneCamera.Device.class, PhoneCamera.Recorder.class})}.
 */
public final class PhoneCamera {
    private PhoneCamera() {
    }

    /** Registers the phone's cameras: "0" faces front, "1" faces back and has a flash; both take 1280x720 and 640x480. */
    public static void install() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, true));
    }

    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        int blob = 0x21; // the camera's own format for JPEG (HAL_PIXEL_FORMAT_BLOB)
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(blob, new Size(1280, 720)).addOutputSize(blob, new Size(640, 480)).build());
        return c;
    }

    /**
     * Gives each TextureView under the view that is shown and has a size its surface, and tells
     * its listener, as the phone does when it first draws the view.
     */
    public static void surfaces(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextureView) {
            TextureView t = (TextureView) view;
            if (!t.isAvailable() && t.isShown() && t.getWidth() > 0 && t.getHeight() > 0) {
                SurfaceTexture surface = new SurfaceTexture(false);
                t.setSurfaceTexture(surface);
                if (t.getSurfaceTextureListener() != null) {
                    t.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, t.getWidth(), t.getHeight());
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The camera device: a capture session made with a null handler calls back on the current thread. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The recorder: on stop, the clip (an MP4 header and its data) is written to the output file, and plays as long as it was recorded. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            int millis = (int) (SystemClock.uptimeMillis() - started);
            String path = getOutputPath();
            ByteBuffer clip = ByteBuffer.allocate(24 + 8 + millis);
            clip.putInt(24).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0x200).put("isommp41".getBytes());
            clip.putInt(8 + millis).put("mdat".getBytes()); // a byte of data for each millisecond
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(clip.array());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }
}
