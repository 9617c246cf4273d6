// Stand-in for the AVD media engine's audio of a room (not served). Mute and hands-free are
// local settings and are kept; the microphone cannot be opened outside a joined room, which the
// listener is told.
package cn.tee3.avd;

public class MAudio {
    private Listener listener;
    private boolean microphoneOpen;
    private boolean muted;
    private boolean handFree;

    private MAudio() {
    }

    public static MAudio getAudio(Room room) {
        if (room == null) {
            return null;
        }
        synchronized (room) {
            if (room.audio == null) {
                room.audio = new MAudio();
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
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onOpenMicrophoneResult(Room.NOT_JOINED);
            }
        });
        return Room.NOT_JOINED;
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
