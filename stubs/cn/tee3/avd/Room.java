// Stand-in for the AVD media engine's conference room (not served). No media server is
// reachable here: a join succeeds at once and is told through the callbacks on the main thread,
// but no one else is ever in the room and no media flows.
package cn.tee3.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Room {
    /** Result code of every request that needs a joined room. */
    static final int NOT_JOINED = -1;

    private static final Map<String, Room> ROOMS = new HashMap<>();

    private final String roomId;
    private final Map<Option, String> options = new EnumMap<>(Option.class);
    private Listener listener;
    private String joinedUserId;
    MAudio audio;
    MVideo video;
    MScreen screen;

    private Room(String roomId) {
        this.roomId = roomId;
    }

    /** The one room object for this id, or null without an id. */
    public static synchronized Room obtain(String roomId) {
        if (roomId == null || roomId.isEmpty()) {
            return null;
        }
        Room room = ROOMS.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            ROOMS.put(roomId, room);
        }
        return room;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOption(Option option, String value) {
        options.put(option, value);
    }

    /** Joins as userId; the join result (0) reaches both listeners after this call returns. */
    public int join(String userId, String userName, final JoinResultListener joinResultListener) {
        joinedUserId = userId;
        post(() -> {
            if (joinResultListener != null) {
                joinResultListener.onJoinResult(0);
            }
            Listener l = listener;
            if (l != null) {
                l.onJoinResult(0);
            }
        });
        return 0;
    }

    /** The user this room was joined as, or null before a join. */
    String getJoinedUserId() {
        return joinedUserId;
    }

    /** Delivers an engine callback on the main thread, after the current call returns. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public enum ConnectionStatus {
        connectFailed
    }

    public enum Option {
        ro_video_mixerdata_callback_format
    }

    /** Told the result of a join: 0 on success. */
    public interface JoinResultListener {
        void onJoinResult(int result);
    }

    /** Room events. */
    public interface Listener {
        void onJoinResult(int result);

        void onRoomStatusNotify(RoomInfo.RoomStatus status);

        void onConnectionStatus(ConnectionStatus status);

        void onLeaveIndication(int reason, String userId);

        void onPrivateData(byte[] data, int length, String fromId);

        void onPublicData(byte[] data, int length, String fromId);

        void onAppDataNotify(String key, String value);
    }
}
