/*
 * Tracks one conference call together with its members. The full constructor records who called
 * whom and starts the call in the connecting state and window mode 1. Members are CallParty
 * objects kept in one list, unique by name, and every per-member setter looks the member up by
 * name and does nothing when none matches. A map records which video ids are subscribed and who
 * owns each one. The Room, MVideo and MAudio handles are only held here and are set from outside.
 */
package ak.im.module;

import org.pjsip.pjsua2.app.CallParty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

/**
 * A conference call: its room, caller, members' state and window mode.
 */
public class ThreeTeeCall {
    /**
     * The status values and the window modes share the numbers 1 and 2, so a status and a mode
     * cannot be told apart by value alone.
     */
    public static final int CONNECTTING = 1;
    public static final int CONNECTED = 2;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

    /**
     * connectedTime is public and no method of this class sets it, so callers fill it.
     */
    public long connectedTime;
    private String roomId;
    private String caller;
    private String calleeUsername;
    private String simpleName;
    private String subject;
    private int status;
    private int windowMode;
    private boolean isCaller;
    private boolean p2P;
    private boolean video;
    private boolean calleeEnterRoom;
    /**
     * Maps a subscribed video id to its owner's name, so each video id appears at most once.
     */
    private Map<String, String> subscribedVideos = new HashMap<>();
    /**
     * The list is final and never replaced. getList hands out this same list, so adding through it
     * skips the duplicate check of addCallParty.
     */
    private final ArrayList<CallParty> list = new ArrayList<>();
    private Room mRoom;
    private MVideo mVideo;
    private MAudio mAudio;

    /**
     * This constructor leaves status and windowMode at 0, which matches none of the constants, and
     * leaves every reference field null except the map and the list.
     */
    public ThreeTeeCall() {
    }

    /**
     * A call in room roomId started by caller; calleeUsername is the one called of a one-to-one
     * call, isCaller tells whether this side started it.
     */
    public ThreeTeeCall(String roomId, String caller, String calleeUsername, String simpleName, String subject,
                        boolean isCaller, boolean p2P, boolean video) {
        this.roomId = roomId;
        this.caller = caller;
        this.calleeUsername = calleeUsername;
        this.simpleName = simpleName;
        this.subject = subject;
        this.isCaller = isCaller;
        this.p2P = p2P;
        this.video = video;
        // A new call always starts connecting in mode 1, and setStatus later moves it to
        // CONNECTED.
        this.status = CONNECTTING;
        this.windowMode = MODE_1;
    }

    /** Every member of the call, the caller included. */
    public ArrayList<CallParty> getList() {
        return list;
    }

    /** The members who have entered the room. */
    public ArrayList<CallParty> getJoinedUser() {
        // A new list is built on each call, so changing it leaves the member list alone, but the
        // CallParty objects in it are shared.
        ArrayList<CallParty> joined = new ArrayList<>();
        for (CallParty party : list) {
            if (party.isInRoom()) {
                joined.add(party);
            }
        }
        return joined;
    }

    public CallParty getCallParty(String name) {
        // The search is linear and the first name match wins. Members with a null name never
        // match, so a null argument returns null.
        for (CallParty party : list) {
            if (party.name != null && party.name.equals(name)) {
                return party;
            }
        }
        return null;
    }

    /** Adds a member unless it is already listed. */
    public void addCallParty(CallParty party) {
        // Duplicates are judged by name only, so a second party with a listed name is dropped.
        // Because a null name never matches, each party with a null name is added.
        if (getCallParty(party.name) == null) {
            list.add(party);
        }
    }

    /**
     * An unknown name is ignored here, and the same holds for the video setter below.
     */
    public void setUserOutputAudio(String name, boolean out) {
        CallParty party = getCallParty(name);
        if (party != null) {
            party.setOutAudio(out);
        }
    }

    public void setUserOutputVideo(String name, boolean out) {
        CallParty party = getCallParty(name);
        if (party != null) {
            party.setOutVideo(out);
        }
    }

    /** Marks a member as in or out of the room; the callee entering is remembered. */
    public void setUserJoinRoom(String name, boolean joined) {
        CallParty party = getCallParty(name);
        if (party != null) {
            party.setInRoom(joined);
        }
        // This check runs whether or not the member was found, so the callee counts as entered
        // even when not listed yet. Once set, the flag is never cleared, not even when the callee
        // leaves.
        if (joined && name != null && name.equals(calleeUsername)) {
            calleeEnterRoom = true;
        }
    }

    /** A member left the room: it is out and sends nothing any more. */
    public void handleUserLeaveEvent(String name) {
        // Unlike setUserJoinRoom(name, false), this also clears the member's audio and video
        // output flags, and it leaves calleeEnterRoom unchanged.
        CallParty party = getCallParty(name);
        if (party != null) {
            party.setInRoom(false);
            party.setOutAudio(false);
            party.setOutVideo(false);
        }
    }

    public Room getRoom() {
        return mRoom;
    }

    public void setRoom(Room room) {
        this.mRoom = room;
    }

    public MVideo getVideo() {
        return mVideo;
    }

    public void setVideo(MVideo video) {
        this.mVideo = video;
    }

    public MAudio getAudio() {
        return mAudio;
    }

    public void setAudio(MAudio audio) {
        this.mAudio = audio;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCaller() {
        return caller;
    }

    public String getCalleeUsername() {
        return calleeUsername;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getSubject() {
        return subject;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public boolean isP2P() {
        return p2P;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isCalleeEnterRoom() {
        return calleeEnterRoom;
    }

    /** Remembers that the video videoId of ownerName is shown. */
    public void addSubscribedVideoId(String videoId, String ownerName) {
        // If the video id is already present, its owner is replaced with ownerName.
        subscribedVideos.put(videoId, ownerName);
    }

    public void removeSubscribedVideoId(String videoId) {
        subscribedVideos.remove(videoId);
    }

    /**
     * The argument is looked up as a video id key, and owner names are not searched.
     */
    public boolean isSubscribedByName(String videoId) {
        return subscribedVideos.containsKey(videoId);
    }

    public List<String> getSubscribedIdList() {
        // Returns a copy of the keys in HashMap iteration order, which is undefined, so the order
        // may differ after changes.
        return new ArrayList<>(subscribedVideos.keySet());
    }
}
