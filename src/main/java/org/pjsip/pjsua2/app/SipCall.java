package org.pjsip.pjsua2.app;

import android.content.Context;
import android.media.AudioManager;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindow;

import java.util.ArrayList;
import java.util.List;

import app.im.ContextBroadcaster;

/**
 * A voice or video call of the SIP engine, one-to-one or a conference: its parties, its invite
 * state (pjsip's numbers, kept in a CallInfo) and the local media switches.
 */
public class SipCall {
    /** Seconds an invite waits for an answer. */
    public static final long INVITE_TIMEOUT = 60;

    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private static int sNextId = 0;

    /** The call's id on the server (conference id, or the one-to-one call's id). */
    public String akeyCallId;
    public boolean isConference;
    public boolean isVideo;
    /** The group a conference was started from, or null. */
    public String simpleGroupName;
    public String subject;
    public ArrayList<CallParty> callees = new ArrayList<>();
    /** The window the remote video is drawn in; null while the call has no video. */
    public VideoWindow vidWin;

    private final int id;
    private final CallInfo info = new CallInfo();
    private String callUsername;
    private String calleeUsername;
    private String caller;
    private boolean callee;
    private boolean acked;
    private boolean startTimer;
    private boolean callValid = true;
    private boolean localMute;
    private boolean loudspeaker;
    private boolean outputVideo;
    private boolean media;

    public SipCall(String caller, String calleeUsername, boolean isCallee) {
        synchronized (SipCall.class) {
            id = sNextId++;
        }
        this.caller = caller;
        this.callUsername = caller;
        this.calleeUsername = calleeUsername;
        this.callee = isCallee;
        info.setRole(isCallee ? 1 : 0);
        setState(isCallee ? STATE_INCOMING : STATE_CALLING, isCallee ? "INCOMING" : "CALLING", 0, "");
    }

    public int getId() {
        return id;
    }

    /** The state of the call, as the engine reports it. */
    public CallInfo getInfo() {
        return info;
    }

    /** Moves the call to a new invite state with the last SIP status code and reason. */
    public void setState(int state, String stateText, int statusCode, String reason) {
        info.setState(state);
        info.setStateText(stateText);
        info.setLastStatusCode(statusCode);
        info.setLastReason(reason == null ? "" : reason);
        if (state == STATE_CONFIRMED) {
            media = true;
        } else if (state == STATE_DISCONNECTED) {
            stopMedia();
        }
    }

    public boolean isConnected() {
        return info.getState() == STATE_CONFIRMED;
    }

    public boolean hasMedia() {
        return media;
    }

    /** Ends the media of the call: no sound and no video any more. */
    public void stopMedia() {
        media = false;
        vidWin = null;
    }

    public boolean isCallValid() {
        return callValid;
    }

    public void setCallValid(boolean callValid) {
        this.callValid = callValid;
    }

    /** The user who owns the call: the caller of a one-to-one call, the starter of a conference. */
    public String getCallUsername() {
        return callUsername;
    }

    public void setCallUsername(String callUsername) {
        this.callUsername = callUsername;
    }

    public String getCalleeUsername() {
        return calleeUsername;
    }

    public String getCaller() {
        return caller;
    }

    /** True when this side was called. */
    public boolean isCallee() {
        return callee;
    }

    /** True once this side has answered the incoming invite. */
    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isStartTimer() {
        return startTimer;
    }

    public void setStartTimer(boolean startTimer) {
        this.startTimer = startTimer;
    }

    public boolean isLocalMute() {
        return localMute;
    }

    public void setLocalMute(boolean localMute) {
        this.localMute = localMute;
        AudioManager am = audioManager();
        if (am != null) {
            am.setMicrophoneMute(localMute);
        }
    }

    public boolean isOutputVideo() {
        return outputVideo;
    }

    public void setOutputVideo(boolean outputVideo) {
        this.outputVideo = outputVideo;
        if (outputVideo && vidWin == null) {
            vidWin = new VideoWindow();
        }
    }

    public boolean isLoudspeaker() {
        return loudspeaker;
    }

    /** Routes the call's sound to the loudspeaker or the earpiece. */
    public void setLoudspeaker(boolean loudspeaker) {
        this.loudspeaker = loudspeaker;
        AudioManager am = audioManager();
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(loudspeaker);
        }
    }

    /** Switches the loudspeaker as the user asked on the call screen. */
    public void setLoudspeakerMode(boolean loudspeaker) {
        setLoudspeaker(loudspeaker);
    }

    /** The member of the call with this username, or null. */
    public CallParty getCallParty(String username) {
        if (username == null) {
            return null;
        }
        for (CallParty party : callees) {
            if (username.equals(party.name)) {
                return party;
            }
        }
        return null;
    }

    /** The members who have entered the conference, or all members when inRoomOnly is false. */
    public ArrayList<CallParty> getCallPartyInConference(boolean inRoomOnly) {
        ArrayList<CallParty> result = new ArrayList<>();
        for (CallParty party : callees) {
            if (!inRoomOnly || party.isInRoom()) {
                result.add(party);
            }
        }
        return result;
    }

    /** Marks the listed members as in the room. */
    public void refreshConferenceStatus(List<String> inRoomNames) {
        refreshConferenceStatus(inRoomNames, false);
    }

    /**
     * Marks the listed members as in the room; with othersLeft, every member not listed is marked
     * as out of it.
     */
    public void refreshConferenceStatus(List<String> inRoomNames, boolean othersLeft) {
        if (inRoomNames == null) {
            return;
        }
        for (CallParty party : callees) {
            if (inRoomNames.contains(party.name)) {
                party.setInRoom(true);
            } else if (othersLeft) {
                party.setInRoom(false);
            }
        }
    }

    private static AudioManager audioManager() {
        Context context = ContextBroadcaster.get();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String toString() {
        return "SipCall{" + akeyCallId + ", conference=" + isConference + ", state=" + info.getStateText() + "}";
    }
}
