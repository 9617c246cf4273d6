package org.pjsip.pjsua2.app;

/**
 * Posted on the EventBus when members of the video conference roomId entered, left or changed
 * what they send.
 */
public class ThreeTeeCallStatusChanged {
    public final String roomId;

    public ThreeTeeCallStatusChanged(String roomId) {
        this.roomId = roomId;
    }
}
