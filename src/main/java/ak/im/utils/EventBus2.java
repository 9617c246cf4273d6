package ak.im.utils;

/**
 * The app's event bus, for screens that register and post through this name.
 */
public final class EventBus2 {
    private EventBus2() {
    }

    public static void register(Object subscriber) {
        EventBusUtils.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBusUtils.unregister(subscriber);
    }

    public static void sendEvent(Object event) {
        EventBusUtils.sendEvent(event);
    }
}
