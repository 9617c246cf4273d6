package ak.im.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: registration that tolerates repeats, and posting.
 */
public final class EventBusUtils {
    private EventBusUtils() {
    }

    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /** Posts an event that later subscribers still receive. */
    public static void sendEventStick(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
