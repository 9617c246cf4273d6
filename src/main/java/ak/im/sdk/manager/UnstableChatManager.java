package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import ak.im.utils.Log;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's unstable chats: short-lived private chats with one peer at a time. Their
 * messages are kept apart from the ordinary ones and go when the chat ends.
 */
public class UnstableChatManager {
    private static final String TAG = "UnstableChatManager";
    private static final String TABLE = "im_unstable_message";
    private static final Gson GSON = new Gson();
    private static final UnstableChatManager INSTANCE = new UnstableChatManager();

    /** The active chat: its id, the peer's JID and the JID of the account that opened it. */
    private volatile String mActiveUnstableChatID;
    private volatile String activePeer;
    private volatile String activeOwner;
    private volatile long mLastActiveMsgTime;
    private volatile int recvHeartCount;
    /** When each sent message was received by the peer, by unique id. */
    private final Map<String, Long> recvTimes = new ConcurrentHashMap<>();

    public static UnstableChatManager getIntance() {
        return INSTANCE;
    }

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    public String getmActiveUnstableChatID() {
        return mActiveUnstableChatID;
    }

    public long getmLastActiveMsgTime() {
        return mLastActiveMsgTime;
    }

    public void setmLastActiveMsgTime(long time) {
        mLastActiveMsgTime = time;
    }

    public int getRecvHeartCount() {
        return recvHeartCount;
    }

    public void setRecvHeartCount(int count) {
        recvHeartCount = count;
    }

    public Map<String, Long> getRecvTimes() {
        return recvTimes;
    }

    /** Opens (or accepts) the chat with the id, with the peer, opened by the owner. */
    public void activate(String chatId, String peerJid, String ownerJid) {
        mActiveUnstableChatID = chatId;
        activePeer = MessageManager.bare(peerJid);
        activeOwner = MessageManager.bare(ownerJid);
        mLastActiveMsgTime = 0;
        recvHeartCount = 0;
    }

    /** Ends the active chat and drops its messages. */
    public void finishActiveChat() {
        mActiveUnstableChatID = null;
        activePeer = null;
        activeOwner = null;
        mLastActiveMsgTime = 0;
        recvTimes.clear();
        clearStoredMessages();
    }

    /** Whether an unstable chat between the account and the peer is open. */
    public boolean hasActiveUnstableChat(String myName, String peerJid) {
        return mActiveUnstableChatID != null && activePeer != null && activePeer.equals(MessageManager.bare(peerJid));
    }

    /** The JID of the account that opened the chat between the two; the peer's when none is open. */
    public String getUnstableChatOwner(String myJid, String peerJid) {
        if (activeOwner != null && activePeer != null && activePeer.equals(MessageManager.bare(peerJid))) return activeOwner;
        return MessageManager.bare(peerJid);
    }

    /**
     * An invitation to an unstable chat that came by push: {"from": peer JID, "sessionid": id}.
     * It becomes the active chat, opened by the peer.
     */
    public void handleUnstablePushMessage(JSONObject push) {
        if (push == null) return;
        String from = push.getString("from");
        String id = push.getString("sessionid");
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(id)) {
            Log.w(TAG, "illegal unstable invite:" + push);
            return;
        }
        activate(id, from, from);
    }

    private ContentValues values(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put("uniqueId", m.getUniqueId());
        v.put("with_jid", m.getWith());
        v.put("chatType", "unstable");
        v.put("dir", m.getDir());
        v.put("type", m.getType());
        v.put("status", m.getStatus());
        v.put("readStatus", m.getReadStatus());
        v.put("timestamp", MessageManager.parseLong(m.getTimestamp(), 0));
        v.put("seqNo", m.getmSeqNO());
        v.put("data", GSON.toJson(m));
        return v;
    }

    private static ChatMessage mapRow(Cursor c, int i) {
        return MessageManager.readRow(c);
    }

    /** Stores a message of the unstable chat; the row id, -1 without a database. */
    public long saveUnstableMessage(ChatMessage m) {
        DataBaseHelper db = db();
        if (db == null || m == null) return -1;
        if (TextUtils.isEmpty(m.getUniqueId())) m.setUniqueId(MessageManager.genUniqueId());
        long id = db.replace(TABLE, values(m));
        m.setId(Long.toString(id));
        return id;
    }

    public void updateUnStableIMMessage(ChatMessage m) {
        DataBaseHelper db = db();
        if (db == null || m == null) return;
        db.update(TABLE, values(m), "uniqueId=?", new String[]{m.getUniqueId()});
    }

    public ChatMessage getUnstableMessage(String uniqueId) {
        DataBaseHelper db = db();
        if (db == null || uniqueId == null) return null;
        return db.queryForObject(UnstableChatManager::mapRow, "SELECT * FROM im_unstable_message WHERE uniqueId=?", new String[]{uniqueId});
    }

    /** Sets the read status of the message; the message, or null when it is not one of these. */
    public ChatMessage updateReadStatusByUniqueID(String uniqueId, String readStatus) {
        ChatMessage m = getUnstableMessage(uniqueId);
        if (m == null) return null;
        m.setReadStatus(readStatus);
        m.setStatus("success");
        updateUnStableIMMessage(m);
        return m;
    }

    public void updateFileMsgStatus(String uniqueId, String status) {
        ChatMessage m = getUnstableMessage(uniqueId);
        if (m == null) return;
        m.setStatus(status);
        updateUnStableIMMessage(m);
    }

    /** The messages of the active chat, oldest first. */
    public List<ChatMessage> getUnStableMessageList() {
        DataBaseHelper db = db();
        if (db == null) return new ArrayList<>();
        if (activePeer == null) {
            return db.queryForList(UnstableChatManager::mapRow, "SELECT * FROM im_unstable_message ORDER BY timestamp, _id", null);
        }
        return db.queryForList(UnstableChatManager::mapRow,
                "SELECT * FROM im_unstable_message WHERE with_jid=? ORDER BY timestamp, _id", new String[]{activePeer});
    }

    /** The number of received unstable messages with the read status. */
    public int getUnStableMsgCountByWithAndReadStatus(String readStatus) {
        DataBaseHelper db = db();
        if (db == null) return 0;
        return db.getCount("SELECT _id FROM im_unstable_message WHERE dir=? AND readStatus=?",
                new String[]{"recv_message", readStatus});
    }

    void clearStoredMessages() {
        DataBaseHelper db = db();
        if (db != null) db.deleteAllDataInTable(TABLE);
    }

    /**
     * Opens an unstable chat with the user, owned by this account, and shows it. Nothing opens
     * while the core service is not connected to the server.
     */
    public void createUnstableChat(ak.im.module.User user, android.app.Activity activity, aidl.ICoreService service) {
        if (user == null || activity == null) return;
        if (service == null || !service.isConnected()) {
            Log.w(TAG, "not connected, no unstable chat with " + user.getJID());
            android.widget.Toast.makeText(activity, app.im.R.string.unstable_chat_offline, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        ak.im.module.User me = UserManager.getInstance().getUserMe();
        String myJid = me == null ? null : me.getJID();
        if (!hasActiveUnstableChat(me == null ? null : me.getName(), user.getJID())) {
            activate(java.util.UUID.randomUUID().toString(), user.getJID(), myJid);
        }
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(activity, "ak.im.ui.activity.NewUnStableChatActivity");
        intent.putExtra("message.prop.chattype", "unstable");
        intent.putExtra("unstable.key", getUnstableChatOwner(myJid, user.getJID()));
        intent.putExtra("aim_user", user.getJID());
        activity.startActivity(intent);
    }
}
