package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.FeedbackSession;
import ak.im.module.TranslateConfigData;
import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;
import app.event.SessionChangedEvent;
import events.SessionSyncFinishEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.asim.protobuf.Garderex;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * The account's chat sessions: one per peer (a user, group, bot or channel), with its unread
 * count and message sequence range, kept in the account's database and synced with the server.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final String TABLE = "im_session";
    private static final Gson GSON = new Gson();
    private static final SessionManager INSTANCE = new SessionManager();

    private volatile DataBaseHelper dbHelper;
    private final ConcurrentHashMap<String, AKSessionBean> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKSessionBean> feedbackSessionMap = new ConcurrentHashMap<>();
    private final HashMap<String, Boolean> tempSessionWithMap = new HashMap<>();
    /** Tips already shown per session, so that each shows once a login. */
    private final Map<String, String> tipsMap = new ConcurrentHashMap<>();
    /** Sessions whose top message was last synced, by peer. */
    private final Map<String, Long> lastTopSync = new ConcurrentHashMap<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Loads the sessions stored for the account. */
    public void init(DataBaseHelper helper) {
        dbHelper = helper;
        sessions.clear();
        feedbackSessionMap.clear();
        if (helper == null) return;
        for (AKSessionBean s : helper.queryForList(SessionManager::mapRow, "SELECT * FROM im_session", null)) {
            put(s);
        }
    }

    private static AKSessionBean mapRow(Cursor c, int i) {
        return GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), AKSessionBean.class);
    }

    private void put(AKSessionBean s) {
        sessions.put(s.getWith(), s);
        if ("feedback".equals(s.getChatType())) feedbackSessionMap.put(s.getWith(), s); // by the peer's name, as the feedback chat reads it
    }

    private void save(AKSessionBean s) {
        if ("feedback".equals(s.getChatType())) {
            s.setPremierTime(s.getLastMessageTime()); // the feedback list's time and order
            s.setFeedbackSession(feedbackOf(s));
        }
        put(s);
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        ContentValues v = new ContentValues();
        v.put("with_jid", s.getWith());
        v.put("sessionId", s.getSessionId());
        v.put("chatType", s.getChatType());
        v.put("data", GSON.toJson(s));
        db.replace(TABLE, v);
    }

    private void remove(String with) {
        AKSessionBean s = sessions.remove(with);
        if (s != null) feedbackSessionMap.remove(s.getWith());
        DataBaseHelper db = dbHelper;
        if (db != null) db.deleteByCondition(TABLE, "with_jid=?", new String[]{with});
    }

    /** Forgets the sessions held in memory, as when the account or server changes. */
    public void destroy() {
        sessions.clear();
        feedbackSessionMap.clear();
        tempSessionWithMap.clear();
        tipsMap.clear();
        lastTopSync.clear();
        dbHelper = null;
    }

    public void clearTipsMap() {
        tipsMap.clear();
    }

    public Map<String, String> getTipsMap() {
        return tipsMap;
    }

    public ConcurrentHashMap<String, AKSessionBean> getRealmSessionMap() {
        return sessions;
    }

    public ConcurrentHashMap<String, AKSessionBean> getFeedbackSessionMap() {
        return feedbackSessionMap;
    }

    public HashMap<String, Boolean> getTempSessionWithMap() {
        return tempSessionWithMap;
    }

    public AKSessionBean getAKSession(String with) {
        return with == null ? null : sessions.get(MessageManager.bare(with));
    }

    public AKSessionBean getAKSessionBySessionId(String sessionId) {
        if (sessionId == null) return null;
        for (AKSessionBean s : sessions.values()) {
            if (sessionId.equals(s.getSessionId())) return s;
        }
        return null;
    }

    /**
     * The id the server gives the session with the peer: "group:" and the room for a group,
     * else "single:" and the two accounts' bare JIDs in order.
     */
    public String generateSessionID(String with) {
        String peer = GardeRexUtils.jidOfName(MessageManager.bare(with)); // a feedback chat's peer is named without the domain
        if (GroupManager.isGroupJid(peer)) return "group:" + peer;
        String me = MessageManager.bare(GardeRexUtils.jidOfName(AppConfigManager.getInstance().getUsername()));
        return me.compareTo(peer) <= 0 ? "single:" + me + "|" + peer : "single:" + peer + "|" + me;
    }

    private static String chatTypeOf(String with) {
        if (GroupManager.isGroupJid(with)) return "group";
        String name = with.split("@")[0];
        if (name.startsWith("bot_")) return "bot";
        if (name.startsWith("channel_")) return "channel";
        return "single";
    }

    /** The session with the peer, made when there is none. */
    AKSessionBean getOrCreate(String with, String chatType) {
        String peer = MessageManager.bare(with);
        AKSessionBean s = sessions.get(peer);
        if (s == null) {
            s = new AKSessionBean();
            s.setWith(peer);
            s.setSessionId(generateSessionID(peer));
            s.setChatType(TextUtils.isEmpty(chatType) ? chatTypeOf(peer) : chatType);
            Boolean readOnly = tempSessionWithMap.remove(peer);
            s.setReadStatus(readOnly != null && readOnly);
        }
        return s;
    }

    /** Brings the session of the message's peer up to date after the message was stored. */
    public void updateSessionByMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.getWith()) || "unstable".equals(m.getChatType())) return;
        AKSessionBean s = getOrCreate(m.getWith(), m.getChatType());
        if (m.getmSeqNO() > s.getLastMessageSeqNo()) s.setLastMessageSeqNo(m.getmSeqNO());
        if (s.getFirstMessageSeqNo() <= 0 && m.getmSeqNO() > 0) s.setFirstMessageSeqNo(m.getmSeqNO());
        long ts = MessageManager.parseLong(m.getTimestamp(), 0);
        if (ts >= s.getLastMessageTime()) setLast(s, m);
        s.setUnread(MessageManager.getInstance().countUnread(s.getWith()));
        save(s);
        EventBusUtils.sendEvent(new SessionChangedEvent(s.getWith()));
    }

    private static void setLast(AKSessionBean s, ChatMessage m) {
        s.setLastMessageUniqueId(m == null ? null : m.getUniqueId());
        s.setLastMessageContent(m == null ? null : m.getContent());
        s.setLastMessageType(m == null ? null : m.getType());
        s.setLastMessageTime(m == null ? s.getLastMessageTime() : MessageManager.parseLong(m.getTimestamp(), 0));
    }

    /** Recomputes the session's last message and unread count from the stored messages. */
    public void refreshSession(String with) {
        AKSessionBean s = getAKSession(with);
        if (s == null) return;
        setLast(s, MessageManager.getInstance().getLatestMessageInSession(s.getWith()));
        s.setUnread(MessageManager.getInstance().countUnread(s.getWith()));
        save(s);
        EventBusUtils.sendEvent(new SessionChangedEvent(s.getWith()));
    }

    public int getUnread(String with) {
        AKSessionBean s = getAKSession(with);
        return s == null ? 0 : s.getUnread();
    }

    /** Whether the session with the peer is read-only. */
    public boolean getReadStatusByWith(String with) {
        AKSessionBean s = getAKSession(with);
        return s != null && s.isReadStatus();
    }

    public void updateSessionReadStatus(String with, boolean readOnly) {
        AKSessionBean s = getAKSession(with);
        if (s == null) return;
        s.setReadStatus(readOnly);
        save(s);
    }

    /** Sets the read-only state of the session with the peer; false when there is no session yet. */
    public boolean updateSessionReadStatusForCreate(String with, boolean readOnly) {
        if (getAKSession(with) == null) {
            tempSessionWithMap.put(MessageManager.bare(with), readOnly);
            return false;
        }
        updateSessionReadStatus(with, readOnly);
        return true;
    }

    /** Whether the screen opened for the purpose lets the user mark new sessions read-only. */
    public boolean isShowOnlyReadIconByPurpose(String purpose) {
        return "create_single_chat".equals(purpose) || "transmit_message".equals(purpose)
                || "send_card".equals(purpose) || TextUtils.isEmpty(purpose);
    }

    /** After a message was deleted, the session's last message and unread count follow. */
    public void changeSessionWhenDelete(String with, String uniqueId) {
        refreshSession(with);
    }

    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage m) {
        if (m != null) refreshSession(m.getWith());
    }

    /** A remote-destroyed message no longer counts as unread. */
    public void updateSessionUnreadCountReduceByDefault(String with, String timestamp, String uniqueId) {
        refreshSession(with);
    }

    /** Sets the unread count; 0 also marks the received messages read. */
    public void updateSessionUnreadCountReduce(String with, int unread, boolean saveToDb) {
        AKSessionBean s = getAKSession(with);
        if (s == null) return;
        if (unread == 0) {
            MessageManager.getInstance().updateReadStatusByUser(s.getWith(), s.getWith(), "read", null);
        }
        s.setUnread(unread);
        if (saveToDb) save(s);
        else put(s);
        EventBusUtils.sendEvent(new SessionChangedEvent(s.getWith()));
    }

    /** Sets the unread count here; with 0 the messages up to the time are marked read. */
    public void updateSessionUnreadCountByWith(String with, int unread, String timestamp) {
        AKSessionBean s = getAKSession(with);
        if (s == null) return;
        if (unread == 0) MessageManager.getInstance().updateReadStatusByUser(s.getWith(), s.getWith(), "read", timestamp);
        s.setUnread(unread);
        s.setReadSeqNo(s.getLastMessageSeqNo());
        save(s);
        EventBusUtils.sendEvent(new SessionChangedEvent(s.getWith()));
    }

    /** As updateSessionUnreadCountByWith, and tells the server the session was read. */
    public void cleanUnreadMsgOnRemoteAndLocalByWith(String with, int unread, String timestamp) {
        updateSessionUnreadCountByWith(with, unread, timestamp);
        AKSessionBean s = getAKSession(with);
        if (s == null) return;
        MessageManager.addHandlerIntoSender(() -> {
            try {
                GarderexCall.call("sessionread", Garderex.SessionReadRequest.newBuilder().setSessionId(s.getSessionId())
                        .setReadSeq(s.getLastMessageSeqNo()).build(), Garderex.SdkOpResponse::parseFrom);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
        });
    }

    /**
     * Deletes the session with the peer, here and on the server; with deleteMessages its
     * messages too. The screen is told when the server refuses.
     */
    public void deleteSession(String with, String chatType, IBaseActivity activity, boolean deleteMessages) {
        AKSessionBean s = getOrCreate(with, chatType);
        MessageManager.addHandlerIntoSender(() -> {
            try {
                Garderex.SdkOpResponse r = GarderexCall.call("sessiondelete", Garderex.SessionDeleteRequest.newBuilder()
                        .setSessionId(s.getSessionId()).build(), Garderex.SdkOpResponse::parseFrom);
                if (r.getResult().getReturnCode() != 0) {
                    if (activity != null) activity.showToast(r.getResult().getDescription());
                    return;
                }
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                if (activity != null) activity.showToast(e.getMessage());
                return;
            }
            if (deleteMessages) MessageManager.getInstance().deleteSessionMessage(s.getWith(), false);
            remove(s.getWith());
            EventBusUtils.sendEvent(new SessionChangedEvent(s.getWith()));
        });
    }

    /** After encrypted messages were hidden, each session shows its newest visible message. */
    public void resetAll(String hideTime) {
        for (String with : new ArrayList<>(sessions.keySet())) refreshSession(with);
    }

    public void clearSessionLastTopSync(String with) {
        if (with != null) lastTopSync.remove(MessageManager.bare(with));
    }

    public void markTopSynced(String with, long seq) {
        lastTopSync.put(MessageManager.bare(with), seq);
    }

    /** The sessions, most recent first, as rows of the recent chat list. */
    public List<ChatHisBean> getRecentSession() {
        List<AKSessionBean> list = new ArrayList<>(sessions.values());
        Collections.sort(list, (a, b) -> Long.compare(b.getLastMessageTime(), a.getLastMessageTime()));
        List<ChatHisBean> rows = new ArrayList<>();
        for (AKSessionBean s : list) {
            if (!"feedback".equals(s.getChatType())) rows.add(toRow(s));
        }
        return rows;
    }

    public List<ChatHisBean> getRecentFeedbackChatHisBean() {
        List<ChatHisBean> rows = new ArrayList<>();
        for (AKSessionBean s : feedbackSessionMap.values()) rows.add(toRow(s));
        return rows;
    }

    private static ChatHisBean toRow(AKSessionBean s) {
        ChatHisBean b = new ChatHisBean();
        b.setWith(s.getWith());
        b.setChatType(s.getChatType());
        b.setSessionId(s.getSessionId());
        b.setUnreadCount(s.getUnread());
        b.setLastMessageTime(s.getLastMessageTime());
        return b;
    }

    // ---------------------------------------------------------------- translation settings

    /** The session's translate settings (chatType is the Garderex chat type of the session). */
    public TranslateConfigData getTranslateConfigByWith(String with, int chatType) {
        String json = AppConfigManager.getInstance().getMMKV().getString("translate_config_" + with, null);
        TranslateConfigData d = json == null ? null : GSON.fromJson(json, TranslateConfigData.class);
        if (d == null) {
            d = new TranslateConfigData();
            d.setWith(with);
            d.setChatType(chatType);
        }
        return d;
    }

    /**
     * Changes the session's translate settings: operation 1 switches translating sent text,
     * 3 sets the language to translate into. Emits "success" once saved.
     */
    public Observable<String> changeSessionTranslateConfig(Context context, TranslateConfigData config, int op, String lan) {
        return changeSessionTranslateConfig(context, config, op, config != null && config.getOpenSent(), lan);
    }

    public Observable<String> changeSessionTranslateConfig(Context context, TranslateConfigData config, int op, boolean open) {
        return changeSessionTranslateConfig(context, config, op, open, config == null ? null : config.getTranslateToLan());
    }

    public Observable<String> changeSessionTranslateConfig(Context context, TranslateConfigData config, int op, boolean open, String lan) {
        return Observable.fromCallable(() -> {
            if (config == null) throw new IllegalArgumentException("no translate config");
            if (op == 1) config.setOpenSent(open);
            if (op == 3 || !TextUtils.isEmpty(lan)) {
                config.setTranslateToLan(lan);
                config.setHadSetLan(!TextUtils.isEmpty(lan));
            }
            AppConfigManager.getInstance().getMMKV().putString("translate_config_" + config.getWith(), GSON.toJson(config));
            return "success";
        });
    }

    // ---------------------------------------------------------------- sync with the server

    /**
     * Syncs the sessions with the server: pulls each session's messages that are not here yet
     * and takes the server's unread counts. 0 on success.
     */
    public int syncSession(boolean pullMessages) {
        try {
            Garderex.SessionSyncResponse r = GarderexCall.call("sessions", Garderex.SessionSyncRequest.getDefaultInstance(),
                    Garderex.SessionSyncResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) {
                Log.w(TAG, "session sync refused:" + r.getResult().getDescription());
                return r.getResult().getReturnCode();
            }
            for (Garderex.SessionInfo info : r.getSessionList()) {
                if ("feedback".equals(info.getChatType())) continue;
                applyServerSession(info, pullMessages);
            }
            EventBusUtils.sendEvent(new SessionSyncFinishEvent());
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    /** The feedback session's user, as the feedback list shows it: who wrote, and the last message. */
    private static FeedbackSession feedbackOf(AKSessionBean s) {
        User u = UserManager.getInstance().getUserInfoByName(s.getWith(), false, false);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("sessionId", s.getSessionId());
        o.addProperty("akeyId", u == null ? "" : u.getAkeyId());
        o.addProperty("nickName", u == null ? MessageManager.bare(s.getWith()).split("@")[0] : u.getNickName());
        o.addProperty("phone", u == null ? "" : u.getPhone());
        o.addProperty("photo_original_key", u == null ? "" : u.getHeadImgOrignal());
        o.addProperty("content", s.getLastMessageContent());
        String autoReply = UserManager.getInstance().getPrivateSetting("feedback_auto_reply_" + s.getSessionId()); // else as all sessions
        o.addProperty("is_auto_reply", "true".equals(autoReply != null ? autoReply : UserManager.getInstance().getPrivateSetting("feedback_auto_reply_all")));
        o.addProperty("timestamp", s.getLastMessageTime());
        return GSON.fromJson(o, FeedbackSession.class);
    }

    /**
     * Syncs the feedback sessions, when the server offers feedback, with their new messages
     * (needSync: their whole history again). 0 on success.
     */
    public int syncFeedbackSession(boolean needSync) {
        if (!AppConfigManager.getInstance().supportFeedback()) return 0;
        try {
            Garderex.SessionSyncResponse r = GarderexCall.call("sessions", Garderex.SessionSyncRequest.getDefaultInstance(),
                    Garderex.SessionSyncResponse::parseFrom);
            for (Garderex.SessionInfo info : r.getSessionList()) {
                if (!"feedback".equals(info.getChatType())) continue;
                UserManager.getInstance().getUserInfoByName(info.getWith(), true, false); // who wrote, as the feedback list names them
                AKSessionBean s = needSync ? getAKSession(UserManager.getFeedBackWithByJid(info.getWith())) : null;
                if (s != null) s.setLastMessageSeqNo(0); // needSync: the whole history again; else what is new
                applyServerSession(info, true);
            }
            EventBusUtils.sendEvent(new SessionSyncFinishEvent()); // the chats page shows them
            return r.getResult().getReturnCode();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    /** Syncs the one session with the peer. */
    public void pullOneSessionFromServerByWith(String with) {
        try {
            Garderex.SessionSyncResponse r = GarderexCall.call("sessions",
                    Garderex.SessionSyncRequest.newBuilder().setWith(MessageManager.bare(with)).build(),
                    Garderex.SessionSyncResponse::parseFrom);
            for (Garderex.SessionInfo info : r.getSessionList()) applyServerSession(info, true);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }

    private void applyServerSession(Garderex.SessionInfo info, boolean pullMessages) {
        boolean feedback = "feedback".equals(info.getChatType()); // with the account's name, as its chat is
        AKSessionBean s = getOrCreate(feedback ? UserManager.getFeedBackWithByJid(info.getWith()) : info.getWith(), info.getChatType());
        s.setSessionId(info.getSessionId());
        long localLast = s.getLastMessageSeqNo();
        if (pullMessages && info.getLastSeq() > localLast) {
            long from = Math.max(localLast + 1, info.getFirstSeq());
            long count = info.getLastSeq() - from + 1;
            List<ChatMessage> pulled = MessageManager.pullSingleChatMessage(info.getSessionId(), from, count, null);
            if (pulled != null) {
                for (ChatMessage m : pulled) {
                    if (MessageManager.getInstance().getMessageNumberByUniqueId(m.getUniqueId()) > 0) continue;
                    if ("recv_message".equals(m.getDir()) && m.getmSeqNO() <= info.getReadSeq()) m.setReadStatus("read");
                    MessageManager.getInstance().saveIMMessageWithoutSession(m);
                }
            }
        }
        s.setLastMessageSeqNo(Math.max(localLast, info.getLastSeq()));
        if (s.getFirstMessageSeqNo() <= 0) s.setFirstMessageSeqNo(info.getFirstSeq());
        s.setReadSeqNo(info.getReadSeq());
        setLast(s, MessageManager.getInstance().getLatestMessageInSession(s.getWith()));
        if (s.getLastMessageTime() <= 0) s.setLastMessageTime(info.getLastTime());
        s.setUnread(Math.max(info.getUnread(), MessageManager.getInstance().countUnread(s.getWith())));
        save(s);
    }
}
