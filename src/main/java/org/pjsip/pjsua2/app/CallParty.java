package org.pjsip.pjsua2.app;

/**
 * One member of a call: who it is, whether it has entered the room and whether its audio and video
 * go out to the others.
 */
public class CallParty {
    public String name;
    public String nick;
    /** True for the member who started the call. */
    public boolean isCaller;
    /** When the invite to this member was sent, in wall-clock ms. */
    public long receivedTime = System.currentTimeMillis();
    private boolean inRoom;
    private boolean outAudio = true;
    private boolean outVideo;

    public CallParty() {
    }

    public CallParty(String name, String nick) {
        this.name = name;
        this.nick = nick;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setCaller(boolean caller) {
        isCaller = caller;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    public boolean isOutAudio() {
        return outAudio;
    }

    public void setOutAudio(boolean outAudio) {
        this.outAudio = outAudio;
    }

    public boolean isOutVideo() {
        return outVideo;
    }

    public void setOutVideo(boolean outVideo) {
        this.outVideo = outVideo;
    }

    @Override
    public String toString() {
        return "CallParty{" + name + ", inRoom=" + inRoom + "}";
    }
}
