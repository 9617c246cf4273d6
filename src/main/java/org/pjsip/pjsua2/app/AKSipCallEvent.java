package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.CallInfo;

/**
 * A change of a call posted on the EventBus. Types: 1 mute changed, 2 camera changed, 3 kicked,
 * 4 call state (callInfo), 5 peer offline, 6 server error, 7 timeout, 8 a member joined, 9 member
 * list changed, 10 network lost, 11 refresh the screen, 12 answered elsewhere, 13 server without
 * support, 14 invite refused (description), 100 query members, 101 redraw members.
 */
public class AKSipCallEvent {
    private final int type;
    /** The call (or room) the event is about; null when it is about no particular call. */
    public final String callId;
    /** Who raised the event, for logs and for telling kinds of kick apart. */
    public final String eventSource;
    /** The new mute or camera state for types 1 and 2. */
    public boolean value;
    /** The state of the call for type 4. */
    public CallInfo callInfo;
    /** Text shown to the user for type 14. */
    public String description;

    public AKSipCallEvent(int type, String callId, String eventSource) {
        this.type = type;
        this.callId = callId;
        this.eventSource = eventSource == null ? "" : eventSource;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AKSipCallEvent{" + type + "," + callId + "," + eventSource + "}";
    }
}
