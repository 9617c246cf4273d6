// Stand-in for the AVD media engine's screen sharing in a room (not served). No one else is in a
// room here, so no screen is shared, and subscribing fails, which the listener is told.
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;

public class MScreen {
    private Listener listener;

    private MScreen() {
    }

    public static MScreen getScreen(Room room) {
        if (room == null) {
            return null;
        }
        synchronized (room) {
            if (room.screen == null) {
                room.screen = new MScreen();
            }
            return room.screen;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The screens others share in the room: none, as no one else is in it. */
    public List<ScreenWindow> getPublishedScreens() {
        return new ArrayList<>();
    }

    public int subscribe(final String screenId) {
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onSubscribeResult(Room.NOT_JOINED, screenId);
            }
        });
        return Room.NOT_JOINED;
    }

    public int unsubscribe(final String screenId) {
        Room.post(() -> {
            Listener l = listener;
            if (l != null) {
                l.onUnsubscribeResult(Room.NOT_JOINED, screenId);
            }
        });
        return Room.NOT_JOINED;
    }

    /** A screen shared in the room. */
    public static class ScreenWindow extends Device {
        public ScreenWindow(String id) {
            super(id);
        }
    }

    /** Screen-sharing events. */
    public interface Listener {
        void onScreenStatusNotify(Device.DeviceStatus status, String fromId);

        void onScreenDataNotify(int level, String description, String fromId);

        void onPublishScreenNotify(ScreenWindow window);

        void onUnpublishScreenNotify(ScreenWindow window);

        void onSubscribeResult(int result, String fromId);

        void onUnsubscribeResult(int result, String fromId);
    }
}
