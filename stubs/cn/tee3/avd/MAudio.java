// Stand-in for the AVD media engine's audio of a room (not served). Mute and hands-free are
// local settings and are kept; in a joined room the microphone opens but captures and sends no
// sound; outside one it cannot be opened, which the listener is told.
package cn.tee3.avd;

public class MAudio {
    private final Room room;
    private Listener listener;
    private boolean microphoneOpen;
    private boolean muted;
    private boolean handFree;

    private MAudio(Room room) {
        this.room = room;
    }

    public static MAudio getAudio(Room room) {
        if (room == null) {
            return null;
        }
        synchronized (room) {
            if (room.audio == null) {
                room.audio = new MAudio(room);
            }
            return room.audio;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isOpenMicrophone() {
        return microphoneOpen;
    }

    public int openMicrophone() {
        final int result = room.getJoinedUserId() == null ? Room.NOT_JOINED : 0;
        microphoneOpen = result == 0;
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onOpenMicrophoneResult(result);
            }
        });
        return result;
    }

    public int closeMicrophone() {
        microphoneOpen = false;
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onCloseMicrophoneResult(0);
            }
        });
        return 0;
    }

    public boolean ismuteMicrophone() {
        return muted;
    }

    public int muteMicrophone() {
        muted = true;
        return 0;
    }

    public int unmuteMicrophone() {
        muted = false;
        return 0;
    }

    public boolean isHandFree() {
        return handFree;
    }

    public void setHandFree(boolean handFree) {
        this.handFree = handFree;
    }

    /** A speaker's audio level. */
    public static class AudioInfo {
    }

    /** Audio events. */
    public interface Listener {
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String fromId);

        void onOpenMicrophoneResult(int result);

        void onCloseMicrophoneResult(int result);

        void onAudioLevelMonitorNotify(AudioInfo info);
    }
}
