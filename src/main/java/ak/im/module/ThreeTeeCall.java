package ak.im.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conference call: its room, caller, members' state and window mode.
 */
public class ThreeTeeCall {
    public static final int CONNECTTING = 1;
    public static final int CONNECTED = 2;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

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
    private Map<String, String> subscribedVideos = new HashMap<>();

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
        subscribedVideos.put(videoId, ownerName);
    }

    public void removeSubscribedVideoId(String videoId) {
        subscribedVideos.remove(videoId);
    }

    public boolean isSubscribedByName(String videoId) {
        return subscribedVideos.containsKey(videoId);
    }

    public List<String> getSubscribedIdList() {
        return new ArrayList<>(subscribedVideos.keySet());
    }
}
