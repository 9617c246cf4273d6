// Stand-in for the AVD media engine's video of a room (not served). Outside a joined room no
// camera is published or can be: publishing and subscribing fail, which the listener is told.
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MVideo {
    private final Map<String, VideoRenderer> renders = new HashMap<>();
    private Listener listener;

    private MVideo() {
    }

    public static MVideo getVideo(Room room) {
        if (room == null) {
            return null;
        }
        synchronized (room) {
            if (room.video == null) {
                room.video = new MVideo();
            }
            return room.video;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The cameras others publish in the room: none outside a joined room. */
    public List<Camera> getPublishedCameras() {
        return new ArrayList<>();
    }

    /** The user who publishes the camera: none is known outside a joined room. */
    public String getOwnerName(String videoId) {
        return null;
    }

    public boolean isSelfDevice(String videoId) {
        return false;
    }

    public int setVideoBitrate(String videoId, int minBitrate, int maxBitrate) {
        return Room.NOT_JOINED;
    }

    public int attachRender(String videoId, VideoRenderer render) {
        renders.put(videoId, render);
        return 0;
    }

    public int detachRender(VideoRenderer render) {
        renders.values().remove(render);
        return 0;
    }

    public boolean ispublishedLocalCamera() {
        return false;
    }

    public int publishLocalCamera(CameraType type) {
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onPublishLocalResult(Room.NOT_JOINED, null);
            }
        });
        return Room.NOT_JOINED;
    }

    public int unpublishLocalCamera() {
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onUnpublishLocalResult(Room.NOT_JOINED, null);
            }
        });
        return Room.NOT_JOINED;
    }

    public int subscribe(final String videoId) {
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onSubscribeResult(Room.NOT_JOINED, videoId);
            }
        });
        return Room.NOT_JOINED;
    }

    public int unsubscribe(final String videoId) {
        renders.remove(videoId);
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onUnsubscribeResult(Room.NOT_JOINED, videoId);
            }
        });
        return Room.NOT_JOINED;
    }

    /** A camera published in the room. */
    public static class Camera extends Device {
        public Camera(String id) {
            super(id);
        }
    }

    public enum CameraType {
        front, back
    }

    /** Video events. */
    public interface Listener {
        void onCameraStatusNotify(Device.DeviceStatus status, String fromId);

        void onCameraDataNotify(int level, String description, String fromId);

        void onPublishCameraNotify(Camera camera);

        void onUnpublishCameraNotify(Camera camera);

        void onSubscribeResult(int result, String fromId);

        void onUnsubscribeResult(int result, String fromId);

        void onPublishLocalResult(int result, String fromId);

        void onUnpublishLocalResult(int result, String fromId);
    }
}
