// Stand-in for the AVD media engine's video of a room (not served). In a joined room the local
// camera is published but sends no picture; no one else publishes one, so subscribing fails, as
// does publishing outside a joined room, which the listener is told.
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MVideo {
    private final Map<String, VideoRenderer> renders = new HashMap<>();
    private final Room room;
    private Listener listener;
    private boolean localPublished;

    private MVideo(Room room) {
        this.room = room;
    }

    public static MVideo getVideo(Room room) {
        if (room == null) {
            return null;
        }
        synchronized (room) {
            if (room.video == null) {
                room.video = new MVideo(room);
            }
            return room.video;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The cameras others publish in the room: none, as no one else is in it. */
    public List<Camera> getPublishedCameras() {
        return new ArrayList<>();
    }

    /** The user who publishes the camera: none is known, as no one else publishes. */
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
        return localPublished;
    }

    public int publishLocalCamera(CameraType type) {
        final String me = room.getJoinedUserId();
        final int result = me == null ? Room.NOT_JOINED : 0;
        localPublished = result == 0;
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onPublishLocalResult(result, me);
            }
        });
        return result;
    }

    public int unpublishLocalCamera() {
        final String me = room.getJoinedUserId();
        final int result = localPublished ? 0 : Room.NOT_JOINED;
        localPublished = false;
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onUnpublishLocalResult(result, me);
            }
        });
        return result;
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
