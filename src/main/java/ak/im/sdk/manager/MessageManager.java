package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IMMessage;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.module.TokenException;
import ak.im.module.TransmissionBean;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;
import app.event.CipherDeleteEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;
import com.google.gson.Gson;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import garderex.worker.BackgroundWorker;
import io.reactivex.Observable;
import task.RecvTask;

/**
 * The account's chat messages: parses the stanzas that come in, keeps the messages in the
 * account's database, and runs the receive and send work on two background workers.
 */
public class MessageManager {
    private static final String TAG = "MessageManager";
    static final String TABLE = "im_message";
    /** Message types whose body is an attachment description. */
    static final Set<String> ATTACHMENT_TYPES = new HashSet<>(java.util.Arrays.asList(
            "image", "audio", "video", "file", "short_video", "emoticon"));
    private static final Gson GSON = new Gson();

    private static final MessageManager INSTANCE = new MessageManager();
    private static final BackgroundWorker RECEIVER = new BackgroundWorker();
    private static final BackgroundWorker SENDER = new BackgroundWorker();
    /** Messages handed between screens by their unique id. */
    private static final Map<String, ChatMessage> TMP_MESSAGES = new ConcurrentHashMap<>();
    /** Message ids already received from this account's other devices, newest last. */
    private static final Map<String, ReceiveReceiptMessage> RELIABILITY = Collections.synchronizedMap(
            new LinkedHashMap<String, ReceiveReceiptMessage>(64, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ReceiveReceiptMessage> eldest) {
                    return size() > 500;
                }
            });
    /** Local paths of the attachments of votes and reviews, by vote or review id. */
    private static final Map<String, List<TransmissionBean>> ATTACH_PATHS = new ConcurrentHashMap<>();

    private volatile DataBaseHelper dbHelper;
    private Context context;
    private final Map<String, String> translateContentLogMap = new ConcurrentHashMap<>();
    private final HashMap<String, ChatMessage> refMsgMap = new HashMap<>();
    private List<ChatMessage> waitingForTransmit = new ArrayList<>();
    private final ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    private JSONObject transFormTable = new JSONObject();
    private final Map<String, Object> msgTimestampData = new ConcurrentHashMap<>();
    private final Map<Long, AsimMiYunClassifyItem> classifyItems = new ConcurrentHashMap<>();
    /** Number of stored messages per session peer, counted after login. */
    private final Map<String, Integer> sessionMessageCount = new ConcurrentHashMap<>();

    static {
        RECEIVER.initilize("message-recv", 1);
        SENDER.initilize("message-send", 1);
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DataBaseHelper helper) {
        this.context = context.getApplicationContext();
        this.dbHelper = helper;
    }

    public boolean isInit() {
        return dbHelper != null;
    }

    DataBaseHelper db() {
        return dbHelper;
    }

    // ---------------------------------------------------------------- workers

    /** Runs the task on the receive worker, after the tasks added before it. */
    public static void addHandlerIntoRecver(RecvTask task) {
        RECEIVER.addHandler(task);
    }

    /** Runs the task on the send worker, after the tasks added before it. */
    public static void addHandlerIntoSender(RecvTask task) {
        SENDER.addHandler(task);
    }

    public void executeHandler(RecvTask task) {
        SENDER.addHandler(task);
    }

    // ---------------------------------------------------------------- stanzas

    public static void addProperty(Stanza stanza, String key, Object value) {
        if (value != null) JivePropertiesManager.addProperty(stanza, key, value);
    }

    /** A Jive property of the stanza as text; null when it is not there. */
    public static String getStringProperty(Stanza stanza, String key) {
        Object value = JivePropertiesManager.getProperty(stanza, key);
        return value == null ? null : value.toString();
    }

    /** The bare JID of the sender (from true) or of the addressee (from false). */
    public static String getJid(Stanza stanza, boolean from) {
        Jid jid = from ? stanza.getFrom() : stanza.getTo();
        return jid == null ? "" : jid.asBareJid().toString();
    }

    /** The resource of the sender's JID; "" when there is none. */
    public static String getResource(Stanza stanza) {
        Jid jid = stanza.getFrom();
        if (jid == null || jid.getResourceOrNull() == null) return "";
        return jid.getResourceOrNull().toString();
    }

    /** Reads a message stanza from its XML. */
    public static Message parsePacket(String xml) {
        try {
            return (Message) PacketParserUtils.parseStanza(xml);
        } catch (Exception e) {
            Log.w(TAG, "illegal message xml:" + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps a message that this account's other device received, by its id, so that the same
     * message coming again is known.
     */
    public static void addMessageReliability(ReceiveReceiptMessage receipt) {
        RELIABILITY.put(receipt.getMessageID(), receipt);
    }

    public static boolean isReceivedElsewhere(String messageId) {
        return RELIABILITY.containsKey(messageId);
    }

    /**
     * A message this account sent to itself is a note in its key cloud: the open cloud screens
     * are told to reload.
     */
    public static void handleAKCloudFavoriteEvent(String msgId, String seqNo) {
        String me = UserManager.getInstance().getUserMe() == null ? null : UserManager.getInstance().getUserMe().getJID();
        if (me == null) return;
        ChatMessage m = getInstance().getOneMessageByUniqueId(msgId);
        if (m == null) {
            m = new ChatMessage();
            m.setUniqueId(msgId);
            m.setWith(me);
        }
        if (seqNo != null) {
            try {
                m.setmSeqNO(Long.parseLong(seqNo));
            } catch (NumberFormatException ignored) {
            }
        }
        EventBusUtils.sendEvent(new CipherDeleteEvent(m, false, false));
    }

    /** Reads an incoming one-to-one message (its peer, ids, type, body and attachment). */
    public ChatMessage readSingleMessage(Message message) {
        return parseSingleMessage(message);
    }

    /** Tells the sender that the message arrived ("online" while connected, else "offline"). */
    public static boolean sendReceipt(String to, String uniqueId, String recvType, String chatType) {
        org.jivesoftware.smack.tcp.XMPPTCPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || !c.isAuthenticated()) return false;
        try {
            Message msg = new Message(org.jxmpp.jid.impl.JidCreate.from(bare(to)), Message.Type.chat);
            msg.setBody(uniqueId);
            addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            addProperty(msg, "message.prop.ctrl.msgtype", "recv_receipts");
            addProperty(msg, "message.prop.ctrl.recvreceiptstype", recvType);
            addProperty(msg, "message.prop.id", genUniqueId());
            addProperty(msg, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
            if (chatType != null) addProperty(msg, "message.prop.chattype", chatType);
            c.sendStanza(msg);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "receipt failed:" + e.getMessage());
            return false;
        }
    }

    /** Deletes the listed messages of the session with the peer, and their files; the number deleted. */
    public int destroyMessages(String with, org.json.JSONArray uniqueIds) {
        int n = 0;
        if (uniqueIds == null) return 0;
        for (int i = 0; i < uniqueIds.length(); i++) {
            String uid = uniqueIds.optString(i, null);
            if (uid == null) continue;
            ChatMessage m = getOneMessageByUniqueId(uid);
            if (m == null) continue;
            deleteChatMessageAttachment(m);
            n += delMessageByUniqueId(uid);
        }
        SessionManager.getInstance().refreshSession(with);
        return n;
    }

    /** Deletes the messages with the peer not newer than the timestamp; the number deleted. */
    public int destroyMessagesUntil(String with, String timestamp) {
        DataBaseHelper db = dbHelper;
        if (db == null) return 0;
        long until = parseLong(timestamp, Long.MAX_VALUE);
        List<ChatMessage> list = db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE with_jid=? AND timestamp<=?", new String[]{bare(with), Long.toString(until)});
        for (ChatMessage m : list) deleteChatMessageAttachment(m);
        int n = db.deleteByCondition(TABLE, "with_jid=? AND timestamp<=?", new String[]{bare(with), Long.toString(until)});
        countDataBySession();
        SessionManager.getInstance().refreshSession(with);
        return n;
    }

    /** Converts an incoming one-to-one message. Null when it carries nothing to show. */
    ChatMessage parseSingleMessage(Message message) {
        String jid = getJid(message, true);
        ChatMessage m = fromStanza(message);
        m.setWith(jid);
        m.setFrom(jid);
        String chatType = getStringProperty(message, "message.prop.chattype");
        if (TextUtils.isEmpty(chatType)) {
            if (jid.startsWith("bot_") || jid.startsWith("bot.")) chatType = "bot";
            else if (jid.startsWith("channel_") || jid.startsWith("channel.")) chatType = "channel";
            else chatType = "single";
        }
        m.setChatType(chatType);
        if ("feedback".equals(chatType)) m.setWith(UserManager.getFeedBackWithByJid(jid)); // a feedback chat is with the account's name
        return m;
    }

    /** The common part of an incoming chat message: ids, times, type, body and attachment. */
    static ChatMessage fromStanza(Message message) {
        ChatMessage m = new ChatMessage();
        String id = getStringProperty(message, "message.prop.id");
        m.setUniqueId(TextUtils.isEmpty(id) ? message.getStanzaId() : id);
        m.setDir("recv_message");
        m.setFromHD(getResource(message));
        String msgType = getStringProperty(message, "message.prop.type");
        String ctrl = getStringProperty(message, "message.prop.ctrl.msgtype");
        String im = getStringProperty(message, "message.prop.im.msgtype");
        String type = "message.prop.type.chat".equals(msgType) ? (TextUtils.isEmpty(im) ? "text" : im) : ctrl;
        m.setType(TextUtils.isEmpty(type) ? "text" : type);
        String security = getStringProperty(message, "message.prop.security");
        m.setSecurity(TextUtils.isEmpty(security) ? "plain" : security);
        m.setDestroy(getStringProperty(message, "message.prop.destroy"));
        m.setmAttention(getStringProperty(message, "message.prop.attention"));
        String timestamp = getStringProperty(message, "message.prop.timestamp");
        String time = getStringProperty(message, "message.prop.time");
        long ts = parseLong(timestamp, -1);
        if (ts < 0) ts = parseTime(time);
        if (ts < 0) ts = System.currentTimeMillis();
        m.setTimestamp(Long.toString(ts));
        m.setTime(TextUtils.isEmpty(time) ? formatTime(ts) : time);
        m.setmSeqNO(parseLong(getStringProperty(message, "message.prop.seqNo"), -1));
        m.setMsgStorage(getStringProperty(message, "message.prop.storage"));
        String at = getStringProperty(message, "message.prop.at");
        if (!TextUtils.isEmpty(at) && at.startsWith("[")) {
            try {
                m.setmBeAtJidsList(JSON.parseArray(at));
            } catch (Exception e) {
                Log.w(TAG, "illegal at list:" + at);
            }
        }
        m.setStatus("success");
        m.setReadStatus("unread");
        String body = message.getBody() == null ? "" : message.getBody();
        if (ATTACHMENT_TYPES.contains(m.getType()) && body.startsWith("{")) {
            try {
                m.setAttachment(Attachment.loads(body));
            } catch (Exception e) {
                Log.w(TAG, "attachment unreadable:" + e.getMessage());
            }
            m.setContent(body);
        } else if ("card".equals(m.getType()) && body.startsWith("{")) {
            m.setContent(body);
            try {
                m.loadsCardInfo(body);
            } catch (Exception e) {
                Log.w(TAG, "card unreadable:" + e.getMessage());
            }
        } else {
            m.setContent(body);
        }
        // the message it quotes, as the sender puts it in the properties
        String refUid = getStringProperty(message, "message.prop.ref_uid");
        if (!TextUtils.isEmpty(refUid)) {
            Attachment a = m.getAttachment() == null ? new Attachment() : m.getAttachment();
            a.setRefUid(refUid);
            a.setRefSrc(getStringProperty(message, "message.prop.ref_src"));
            a.setRefBody(getStringProperty(message, "message.prop.ref_body"));
            m.setAttachment(a);
        }
        if ("ak_call".equals(m.getType()) && body.startsWith("{")) {
            try {
                m.setCallInfo(ak.im.uitls.GsonUtil.akGson().fromJson(body, org.pjsip.pjsua2.app.AKCallInfo.class));
            } catch (Exception e) {
                Log.w(TAG, "call record unreadable:" + e.getMessage());
            }
        }
        return m;
    }

    /** Converts a group message; the sender is the room occupant's resource (its account name). */
    public static ChatMessage parseGroupChatMessage(Message message, boolean isSelf) {
        if (message == null) return null;
        ChatMessage m = fromStanza(message);
        String room = getJid(message, true);
        String sender = getResource(message);
        String me = AppConfigManager.getInstance().getUsername();
        if (TextUtils.isEmpty(sender)) sender = isSelf ? me : "";
        m.setWith(room);
        m.setFrom(GardeRexUtils.jidOfName(sender));
        m.setChatType("group");
        if (isSelf || me.equals(sender)) {
            m.setDir("send_message");
            m.setReadStatus("read");
        }
        return m;
    }

    /** Converts a group text message, as sent (isSelf) or received. */
    public static ChatMessage parseGroupTextChatMessage(Message message, boolean isSelf) {
        ChatMessage m = parseGroupChatMessage(message, isSelf);
        if (m != null && TextUtils.isEmpty(m.getType())) m.setType("text");
        return m;
    }

    /** The task that stores and announces an incoming one-to-one text, card or notice message. */
    public RecvTask doRecvSingleTxtOrCardMsg(Message message, String jid) {
        return () -> {
            if (jid.startsWith("notification_friendsandmucrooms") && NoticeManager.getInstance().onGroupJoinRequest(message.getBody())) {
                return; // a request to join a group this account runs: kept as the group's notice
            }
            ChatMessage m = parseSingleMessage(message);
            if (getMessageNumberByUniqueId(m.getUniqueId()) > 0) {
                Log.w(TAG, "message already stored:" + m.getUniqueId());
                return;
            }
            String chatType = m.getChatType();
            if ("unstable".equals(chatType)) {
                m.setUnStableChatOwner(UnstableChatManager.getIntance().getUnstableChatOwner(
                        UserManager.getInstance().getUserMe().getJID(), jid));
                m.setId(Long.toString(UnstableChatManager.getIntance().saveUnstableMessage(m)));
            } else {
                m.setId(Long.toString(saveIMMessage(m)));
            }
            if ("channel".equals(chatType)) {
                GardeRexUtils.dispatchChannelMsg(jid, true);
            } else if ("bot".equals(chatType)) {
                GardeRexUtils.dispatchBotMsg(jid, true);
            } else if ("feedback".equals(chatType)) {
                GardeRexUtils.dispatchFeedbackMsg(jid, true);
            } else {
                GardeRexUtils.dispatchSingleMsg(jid, "unstable".equals(chatType), true);
            }
            EventBusUtils.sendEvent(new app.event.CipherDeleteEvent(m, true, false));
            if (AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(chatType)) {
                addHandlerIntoRecver(new rcvLanTextView.RecvAckTask(m, Boolean.TRUE));
            }
        };
    }

    // ---------------------------------------------------------------- storage

    private ContentValues values(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put("uniqueId", m.getUniqueId());
        v.put("with_jid", m.getWith());
        v.put("chatType", m.getChatType());
        v.put("dir", m.getDir());
        v.put("type", m.getType());
        v.put("status", m.getStatus());
        v.put("readStatus", m.getReadStatus());
        v.put("timestamp", parseLong(m.getTimestamp(), 0));
        v.put("seqNo", m.getmSeqNO());
        v.put("hidden", m.isHidden() ? 1 : 0);
        v.put("data", GSON.toJson(m));
        return v;
    }

    static ChatMessage readRow(Cursor c) {
        ChatMessage m = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), ChatMessage.class);
        m.setId(Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))));
        m.setReadStatus(c.getString(c.getColumnIndexOrThrow("readStatus")));
        m.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        m.setmSeqNO(c.getLong(c.getColumnIndexOrThrow("seqNo")));
        m.setHidden(c.getInt(c.getColumnIndexOrThrow("hidden")) != 0);
        return m;
    }

    private static ChatMessage mapRow(Cursor c, int i) {
        return readRow(c);
    }

    /** Stores the message (replacing one with the same unique id); the row id, -1 without a database. */
    public long saveIMMessageWithoutSession(ChatMessage m) {
        DataBaseHelper db = dbHelper;
        if (db == null || m == null) return -1;
        if (TextUtils.isEmpty(m.getUniqueId())) m.setUniqueId(genUniqueId());
        boolean stored = getMessageNumberByUniqueId(m.getUniqueId()) > 0;
        long id = db.replace(TABLE, values(m));
        m.setId(Long.toString(id));
        if (!stored) sessionMessageCount.merge(m.getWith() == null ? "" : m.getWith(), 1, Integer::sum);
        return id;
    }

    /** Stores the message and brings its session up to date. */
    public long saveIMMessage(ChatMessage m) {
        long id = saveIMMessageWithoutSession(m);
        if (id >= 0) SessionManager.getInstance().updateSessionByMessage(m);
        return id;
    }

    /** Writes the message's current state back. */
    public void updateIMMessage(ChatMessage m) {
        DataBaseHelper db = dbHelper;
        if (db == null || m == null) return;
        db.update(TABLE, values(m), "uniqueId=?", new String[]{m.getUniqueId()});
    }

    public void updateIMMessageAsync(ChatMessage m) {
        addHandlerIntoSender(() -> updateIMMessage(m));
    }

    public ChatMessage getOneMessageByUniqueId(String uniqueId) {
        DataBaseHelper db = dbHelper;
        if (db == null || uniqueId == null) return null;
        return db.queryForObject(MessageManager::mapRow, "SELECT * FROM im_message WHERE uniqueId=?", new String[]{uniqueId.trim()});
    }

    public int getMessageNumberByUniqueId(String uniqueId) {
        DataBaseHelper db = dbHelper;
        if (db == null || uniqueId == null) return 0;
        return db.getCount("SELECT _id FROM im_message WHERE uniqueId=?", new String[]{uniqueId});
    }

    public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
        DataBaseHelper db = dbHelper;
        if (db == null) return null;
        return db.queryForObject(MessageManager::mapRow, "SELECT * FROM im_message WHERE with_jid=? AND seqNo=?",
                new String[]{bare(with), Long.toString(seqNo)});
    }

    /** The newest message shown in the session with the peer. */
    public ChatMessage getLatestMessageInSession(String with) {
        DataBaseHelper db = dbHelper;
        if (db == null) return null;
        return db.queryForObject(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE with_jid=? AND hidden=0 ORDER BY timestamp DESC, _id DESC LIMIT 1",
                new String[]{bare(with)});
    }

    /** Messages with the peer, oldest first. */
    public List<ChatMessage> getMessagesWith(String with) {
        DataBaseHelper db = dbHelper;
        if (db == null) return new ArrayList<>();
        return db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE with_jid=? AND hidden=0 ORDER BY timestamp, _id", new String[]{bare(with)});
    }

    /** Unread messages received from the peer. */
    public int countUnread(String with) {
        DataBaseHelper db = dbHelper;
        if (db == null) return 0;
        return db.getCount("SELECT _id FROM im_message WHERE with_jid=? AND dir=? AND readStatus=? AND hidden=0",
                new String[]{bare(with), "recv_message", "unread"});
    }

    /** Deletes the message; 1 when one was deleted. */
    public int delMessageByUniqueId(String uniqueId) {
        DataBaseHelper db = dbHelper;
        if (db == null || uniqueId == null) return 0;
        int n = db.deleteByCondition(TABLE, "uniqueId=?", new String[]{uniqueId.trim()});
        if (n > 0) countDataBySession();
        return n;
    }

    public void delChatHisById(String id) {
        DataBaseHelper db = dbHelper;
        if (db == null || id == null) return;
        db.deleteByCondition(TABLE, "_id=?", new String[]{id});
        countDataBySession();
    }

    /**
     * Deletes the local files of the message's attachment that the app keeps in its own folder and
     * that no other stored message (a forwarded copy, or its original) shows.
     */
    public void deleteChatMessageAttachment(ChatMessage m) {
        if (m == null || m.getAttachment() == null) return;
        Attachment a = m.getAttachment();
        deleteQuietly(m, a.getSrcUri());
        deleteQuietly(m, a.getThumbUri());
        deleteQuietly(m, a.getOriginUri());
    }

    private void deleteQuietly(ChatMessage owner, String path) {
        if (TextUtils.isEmpty(path)) return;
        if (path.startsWith("file://")) path = path.substring(7);
        File f = new File(path);
        if (f.isFile() && ak.im.utils.FileUtil.isAppFile(path) && !isSharedFile(owner, path)) f.delete();
    }

    /** Whether a stored message other than the owner refers to the file, found by its path as stored. */
    private boolean isSharedFile(ChatMessage owner, String path) {
        DataBaseHelper db = dbHelper;
        String stored = GSON.toJson(path);
        return db != null && db.isExistsBySQL("SELECT _id FROM im_message WHERE data LIKE ? AND uniqueId<>?",
                new String[]{"%" + stored.substring(1, stored.length() - 1) + "%", String.valueOf(owner.getUniqueId())});
    }

    /**
     * Deletes every message with the peer and their files; with clearSession true the session
     * is emptied too.
     */
    public void deleteSessionMessage(String with, boolean clearSession) {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        for (ChatMessage m : checkMessageList(with)) deleteChatMessageAttachment(m);
        db.deleteByCondition(TABLE, "with_jid=?", new String[]{bare(with)});
        countDataBySession();
        if (clearSession) SessionManager.getInstance().refreshSession(with);
    }

    /** Deletes all messages of the account; the number deleted, -1 without a database. */
    public int clearAllMsg() {
        DataBaseHelper db = dbHelper;
        if (db == null) return -1;
        int n = db.deleteAllDataInTable(TABLE);
        countDataBySession();
        SessionManager.getInstance().resetAll(Long.toString(System.currentTimeMillis()));
        return n;
    }

    public void updateReadStatusByUniqueId(String uniqueId, String readStatus) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        m.setReadStatus(readStatus);
        updateIMMessage(m);
    }

    public void updateReadStatusAndFromHDByUniqueId(String uniqueId, String status, String readStatus, String fromHD) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        m.setStatus(status);
        m.setReadStatus(readStatus);
        if (!TextUtils.isEmpty(fromHD)) m.setFromHD(fromHD);
        updateIMMessage(m);
    }

    /**
     * Sets the read status of the messages with the peer (those the user sent when the user's
     * JID is given as sender) that are not newer than the timestamp.
     */
    public void updateReadStatusByUser(String with, String userJid, String readStatus, String timestamp) {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        long until = parseLong(timestamp, Long.MAX_VALUE);
        List<ChatMessage> list = db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE with_jid=? AND timestamp<=?", new String[]{bare(with), Long.toString(until)});
        for (ChatMessage m : list) {
            if (userJid == null || bare(userJid).equals(bare(m.getFrom()))) {
                m.setReadStatus(readStatus);
                updateIMMessage(m);
            }
        }
    }

    /** The messages whose peer is the JID, such as the account's own JID. */
    public List<ChatMessage> checkMessageList(String jid) {
        DataBaseHelper db = dbHelper;
        if (db == null) return new ArrayList<>();
        return db.queryForList(MessageManager::mapRow, "SELECT * FROM im_message WHERE with_jid=?", new String[]{bare(jid)});
    }

    /** Marks messages left "sending" by an earlier run as failed, as no send is running now. */
    public void checkLocalMessage() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        ContentValues v = new ContentValues();
        v.put("status", "error");
        List<ChatMessage> list = db.queryForList(MessageManager::mapRow, "SELECT * FROM im_message WHERE status=?", new String[]{"sending"});
        for (ChatMessage m : list) {
            m.setStatus("error");
            updateIMMessage(m);
        }
    }

    /** Burn-after-reading messages whose time ran out while the app was away are removed. */
    public void updateMessagesByLogin() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        List<ChatMessage> list = db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE readStatus=?", new String[]{"burned"});
        for (ChatMessage m : list) {
            deleteChatMessageAttachment(m);
            delMessageByUniqueId(m.getUniqueId());
        }
    }

    /** Counts the stored messages of each session. */
    public void countDataBySession() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        sessionMessageCount.clear();
        db.queryForList((c, i) -> {
            sessionMessageCount.put(c.getString(0) == null ? "" : c.getString(0), c.getInt(1));
            return null;
        }, "SELECT with_jid, COUNT(*) FROM im_message GROUP BY with_jid", null);
    }

    public int getSessionMessageCount(String with) {
        Integer n = sessionMessageCount.get(bare(with));
        return n == null ? 0 : n;
    }

    /** The temporary sessions (unstable chats) stored earlier are gone after a restart. */
    public void initTempSessionData() {
        UnstableChatManager.getIntance().clearStoredMessages();
    }

    public Map<String, String> getTranslateContentLogMap() {
        return translateContentLogMap;
    }

    // ---------------------------------------------------------------- calls

    /** The newest call message. */
    public ChatMessage getLastVoipMessage() {
        DataBaseHelper db = dbHelper;
        if (db == null) return null;
        return db.queryForObject(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE type IN ('ak_call','call','ak_mcu_call') ORDER BY timestamp DESC LIMIT 1", null);
    }

    /**
     * Looks at the newest call message: a call offer that is still unanswered is shown to the
     * user once more, listed in its open chat as a new message is.
     */
    public void chechkCurrentVoipMessage(Context context) {
        ChatMessage last = getLastVoipMessage();
        if (last == null) return;
        if ("recv_message".equals(last.getDir()) && "unread".equals(last.getReadStatus())) {
            EventBusUtils.sendEvent(new CipherDeleteEvent(last, true, false));
        }
    }

    // ---------------------------------------------------------------- generated messages

    /** Stores a tips line (a notice shown in the chat) and announces it to the open chat, whatever notify says. */
    public ChatMessage generateOneTipsMessage(String from, String with, String chatType, String dir, long time,
                                              String content, boolean notify) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(genUniqueId());
        m.setFrom(from);
        m.setWith(with);
        m.setChatType(chatType);
        m.setDir(dir);
        m.setType("tips");
        m.setContent(content);
        m.setSecurity("plain");
        m.setStatus("success");
        m.setReadStatus("read");
        m.setTimestamp(Long.toString(time));
        m.setTime(formatTime(time));
        saveIMMessage(m);
        EventBusUtils.sendEvent(new app.event.CipherDeleteEvent(m, true, false)); // the open chat lists it
        return m;
    }

    /** A message of the account, not yet sent, with the common fields set. */
    private static ChatMessage newOutgoing(String type, String with, String chatType) {
        ChatMessage m = new ChatMessage();
        long now = System.currentTimeMillis();
        m.setUniqueId(genUniqueId());
        m.setType(type);
        m.setWith(with);
        m.setChatType(chatType);
        m.setDir("send_message");
        m.setFrom(GardeRexUtils.jidOfName(AppConfigManager.getInstance().getUsername()));
        m.setStatus("sending");
        m.setReadStatus("read");
        m.setSecurity("plain");
        m.setDestroy("never_burn");
        m.setTimestamp(Long.toString(now));
        m.setTime(formatTime(now));
        return m;
    }

    /** A builder of a contact-card message for the named bot, channel or user. */
    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String name, String with) {
        ChatMessageBuilder b = new ChatMessageBuilder();
        b.setTimestamp(System.currentTimeMillis());
        b.setCardName(name);
        b.setWith(with);
        b.setType("card");
        return b;
    }

    /** A builder of a file message for the local file (an image when isImage). */
    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String path, boolean isImage) {
        ChatMessageBuilder b = new ChatMessageBuilder();
        b.setTimestamp(System.currentTimeMillis());
        b.setFilePath(path);
        b.setType(isImage ? "image" : "file");
        return b;
    }

    public static ChatMessage generateOneCardMessage(ChatMessageBuilder b) {
        ChatMessage m = newOutgoing("card", b.getWith(), "single");
        JSONObject card = new JSONObject();
        card.put("cardType", b.getCardType());
        card.put("name", b.getCardName());
        card.put("nickname", b.getCardNickname());
        card.put("akeyId", b.getCardAKeyID());
        card.put("avatarUrl", b.getCardAvatarUrl());
        m.setContent(card.toJSONString());
        m.loadsCardInfo(m.getContent());
        return m;
    }

    public static ChatMessage generateOneFileMessage(ChatMessageBuilder b) {
        ChatMessage m = newOutgoing(b.getType() == null ? "file" : b.getType(), b.getWith(), "single");
        Attachment a = new Attachment();
        File f = new File(b.getFilePath());
        a.setSrcUri(f.getAbsolutePath());
        a.setFilename(f.getName());
        a.setSize(Long.toString(f.length()));
        a.setAkcType(b.isDirectory() ? "directory" : "file");
        m.setAttachment(a);
        return m;
    }

    /**
     * An image message of the local image. The three last arguments carry a quoted message's
     * unique id, source and text, when the image answers one.
     */
    public static ChatMessage generateOneImageMessage(String path, String with, String chatType, String security,
                                                      String destroy, int antiShot, String refUid, String refSrc, String refBody) {
        ChatMessage m = newOutgoing("image", with, chatType);
        if (!TextUtils.isEmpty(security)) m.setSecurity(security);
        if (!TextUtils.isEmpty(destroy)) m.setDestroy(destroy);
        Attachment a = new Attachment();
        File f = new File(path);
        a.setSrcUri(f.getAbsolutePath());
        a.setFilename(f.getName());
        a.setSize(Long.toString(f.length()));
        a.setAntiShot(antiShot);
        a.setRefUid(refUid);
        a.setRefSrc(refSrc);
        a.setRefBody(refBody);
        m.setAttachment(a);
        return m;
    }

    /** A message that forwards a channel article. */
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info, String chatType, String with) {
        ChatMessage m = newOutgoing("articles", with, chatType);
        JSONObject body = new JSONObject();
        body.put("title", info == null ? "" : info.articleTitle);
        body.put("img", info == null ? "" : info.articleImgKey);
        m.setContent(body.toJSONString());
        return m;
    }

    /** Sets the message's security: encrypted when secure and the key is working, else plain. */
    public static void setSecurity(IMMessage m, boolean secure) {
        if (m == null) return;
        m.setSecurity(secure && AKeyManager.isSecurity() ? "encryption" : "plain");
    }

    /** Marks the send finished: a message whose upload failed is stored as failed. */
    public static void remindSendEventFinish(ChatMessage m, TokenException e) {
        if (m == null) return;
        if (e != null) {
            m.setStatus("error");
            getInstance().updateIMMessage(m);
        }
        EventBusUtils.sendEvent(new CipherDeleteEvent(m, false, false));
    }

    // ---------------------------------------------------------------- messages between screens

    public static void addOneMsgIntoTmp(ChatMessage m) {
        if (m != null && m.getUniqueId() != null) TMP_MESSAGES.put(m.getUniqueId(), m);
    }

    /** A message put aside by addOneMsgIntoTmp, else the stored one with the id. */
    public static ChatMessage getTmpMsg(String uniqueId) {
        if (uniqueId == null) return null;
        ChatMessage m = TMP_MESSAGES.get(uniqueId);
        return m != null ? m : getInstance().getOneMessageByUniqueId(uniqueId);
    }

    /** The recent chats, most recent first, as the forwarding screens list them. */
    public List<ak.im.module.ChatHisBean> getRecentChat() {
        return SessionManager.getInstance().getRecentSession();
    }

    public List<ChatMessage> getWaitingForTransmit() {
        return waitingForTransmit;
    }

    public void setWaitingForTransmit(List<ChatMessage> list) {
        waitingForTransmit = list == null ? new ArrayList<>() : list;
    }

    public void clearWaitingTransmitList() {
        waitingForTransmit = new ArrayList<>();
    }

    public HashMap<String, ChatMessage> getRefMsgMap() {
        return refMsgMap;
    }

    /** Copies a downloaded attachment's file into the stored messages that quote the message. */
    public void batchUpdateRefMessages(ChatMessage source) {
        DataBaseHelper db = dbHelper;
        if (db == null || source == null || source.getAttachment() == null) return;
        List<ChatMessage> all = db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE data LIKE ?", new String[]{"%" + source.getUniqueId() + "%"});
        for (ChatMessage m : all) {
            Attachment a = m.getAttachment();
            if (a != null && source.getUniqueId().equals(a.getRefUid())) {
                a.setSrcUri(source.getAttachment().getSrcUri());
                updateIMMessage(m);
            }
        }
    }

    public void updateFileSrcUriOrDownloadStatus(String uniqueId, Attachment attachment) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        m.setAttachment(attachment);
        updateIMMessage(m);
    }

    // ---------------------------------------------------------------- forwarding after a change of id

    /** The table of messages still to be forwarded, kept as JSON. */
    public void saveTransformTable(String json) {
        AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), json);
    }

    public void setTransFormTable(JSONObject table) {
        transFormTable = table == null ? new JSONObject() : table;
    }

    public JSONObject getTransFormTable() {
        return transFormTable;
    }

    public ArrayList<ChatMessage> getOldTransFormMsgs() {
        return oldTransFormMsgs;
    }

    /** Takes a forwarded message off the table and saves the table. */
    public void removeFromTransformTable(String uniqueId) {
        if (transFormTable == null || uniqueId == null) return;
        boolean changed = transFormTable.remove(uniqueId) != null;
        for (Object v : transFormTable.values()) {
            if (v instanceof JSONObject && ((JSONObject) v).remove(uniqueId) != null) changed = true;
        }
        if (changed) saveTransformTable(transFormTable.toJSONString());
    }

    // ---------------------------------------------------------------- votes and reviews

    public static void addVoteOrReviewAttachPathList(String id, List<TransmissionBean> beans) {
        if (id == null || beans == null) return;
        ATTACH_PATHS.put(id, new ArrayList<>(beans));
    }

    /** The local paths of the attachments uploaded with the vote or review, in upload order. */
    public static JSONArray getAttachPathList(String id) {
        JSONArray array = new JSONArray();
        List<TransmissionBean> beans = id == null ? null : ATTACH_PATHS.get(id);
        if (beans != null) {
            for (TransmissionBean b : beans) array.add(b.localPath);
        }
        return array;
    }

    /** The size of the files under the folder, of those the filter accepts (all when null). */
    public static long calculateFolderSize(String path, FileFilter filter) {
        File dir = new File(path);
        File[] files = dir.listFiles(filter);
        if (files == null) return dir.isFile() ? dir.length() : 0;
        long size = 0;
        for (File f : files) size += f.isDirectory() ? calculateFolderSize(f.getPath(), filter) : f.length();
        return size;
    }

    // ---------------------------------------------------------------- burn and hide

    /** Hides every encrypted message older than the time, as when the key is taken away. */
    public void hideAllCipherMessages(String hideTime) {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        long until = parseLong(hideTime, Long.MAX_VALUE);
        List<ChatMessage> list = db.queryForList(MessageManager::mapRow,
                "SELECT * FROM im_message WHERE hidden=0 AND timestamp<=?", new String[]{Long.toString(until)});
        for (ChatMessage m : list) {
            if ("encryption".equals(m.getSecurity())) {
                m.setHidden(true);
                updateIMMessage(m);
            }
        }
    }

    /** A read burn-after-reading message is hidden and its content dropped. */
    public void hideBurMessageById(ChatMessage m) {
        if (m == null) return;
        ChatMessage stored = getOneMessageByUniqueId(m.getUniqueId());
        if (stored == null) return;
        stored.setHidden(true);
        stored.setReadStatus("burned");
        stored.setContent("");
        updateIMMessage(stored);
    }

    // ---------------------------------------------------------------- group receipts

    public void putMsgTimestampData(String uniqueId, Object timestamps) {
        if (uniqueId != null && timestamps != null) msgTimestampData.put(uniqueId, timestamps);
    }

    public Object getMsgTimestampData(String uniqueId) {
        return uniqueId == null ? null : msgTimestampData.get(uniqueId); // the whole member list has no message
    }

    /**
     * The times (by member name) at which members read or burnt the message, as kept by
     * putMsgTimestampData; null when none are kept.
     */
    public HashMap<String, Long> getTimestampData(String uniqueId) {
        Object kept = getMsgTimestampData(uniqueId);
        if (!(kept instanceof Map)) return null;
        HashMap<String, Long> times = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) kept).entrySet()) {
            if (e.getValue() instanceof Number) times.put(String.valueOf(e.getKey()), ((Number) e.getValue()).longValue());
        }
        return times;
    }

    public void clearMsgTimestampData() {
        msgTimestampData.clear();
    }

    /**
     * Tells the senders of the messages that this account read them: a read receipt goes to the
     * sender of each stored message (for a group, to the member who sent it).
     */
    public static void setReadToServer(List<String> uniqueIds, String with, String chatType) {
        if (uniqueIds == null) return;
        for (String uid : uniqueIds) {
            ChatMessage m = getInstance().getOneMessageByUniqueId(uid);
            if (m == null && "unstable".equals(chatType)) m = UnstableChatManager.getIntance().getUnstableMessage(uid);
            String to = m != null && !TextUtils.isEmpty(m.getFrom()) ? m.getFrom() : with;
            if (to == null || "send_message".equals(m == null ? null : m.getDir())) continue;
            sendCtrlMessage(to, "read_receipts", uid, chatType);
        }
    }

    /** Sends a control message (a receipt or a destroy command) with the body to the JID. */
    public static boolean sendCtrlMessage(String to, String ctrlType, String body, String chatType) {
        org.jivesoftware.smack.tcp.XMPPTCPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || !c.isAuthenticated()) return false;
        try {
            Message msg = new Message(org.jxmpp.jid.impl.JidCreate.from(bare(to)), Message.Type.chat);
            msg.setBody(body);
            long now = System.currentTimeMillis();
            addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            addProperty(msg, "message.prop.ctrl.msgtype", ctrlType);
            addProperty(msg, "message.prop.id", genUniqueId());
            addProperty(msg, "message.prop.timestamp", Long.toString(now));
            addProperty(msg, "message.prop.time", formatTime(now));
            if (chatType != null) addProperty(msg, "message.prop.chattype", chatType);
            c.sendStanza(msg);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "send " + ctrlType + " failed:" + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- server side history

    private static List<ChatMessage> toMessages(List<Garderex.StoredMessage> stored) {
        List<ChatMessage> list = new ArrayList<>();
        String me = AppConfigManager.getInstance().getUsername();
        for (Garderex.StoredMessage s : stored) {
            Message stanza = parsePacket(s.getXml());
            if (stanza == null) continue;
            ChatMessage m;
            if (stanza.getType() == Message.Type.groupchat) {
                m = parseGroupChatMessage(stanza, false);
            } else {
                m = getInstance().parseSingleMessage(stanza);
                String from = getJid(stanza, true);
                if (from.split("@")[0].equals(me)) {
                    m.setDir("send_message");
                    m.setWith(getJid(stanza, false));
                    m.setFrom(from);
                    m.setReadStatus(s.getReadByPeer() ? "peer_read" : "read");
                }
            }
            m.setmSeqNO(s.getSeq());
            list.add(m);
        }
        return list;
    }

    /**
     * Fetches messages of the session from the server: from the sequence number on, count of
     * them (a negative count: older ones), of the message type when given. Null on failure.
     */
    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long startSeq, long count, String msgType) {
        try {
            Garderex.PullMessagesRequest.Builder q = Garderex.PullMessagesRequest.newBuilder()
                    .setSessionId(sessionId).setStartSeq(startSeq).setCount((int) count);
            if (!TextUtils.isEmpty(msgType)) q.setMsgType(msgType);
            Garderex.PullMessagesResponse r = GarderexCall.call("pullmessages", q.build(), Garderex.PullMessagesResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return null;
            return toMessages(r.getMessageList());
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /**
     * Who of the group has read (type "read"), burnt ("destroyed") or had destroyed
     * ("remotedestroyed") the message: objects with "username" and "status"; null when the server
     * could not be asked.
     */
    public com.alibaba.fastjson.JSONArray queryMsgStatusFromServer(String groupSimpleName, String uniqueId, String type) {
        try {
            Garderex.MucMessageStatusResponse r = GarderexCall.call("mucmessagestatus", Garderex.MucMessageStatusRequest.newBuilder()
                    .setRoom(groupSimpleName).setUniqueId(uniqueId).setType(type == null ? "read" : type).build(),
                    Garderex.MucMessageStatusResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return null;
            com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
            for (Garderex.MucMemberMessageStatus s : r.getStatusList()) {
                com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
                o.put("username", s.getUsername());
                o.put("status", s.getStatus());
                if (s.hasTimestamp()) o.put("timestamp", s.getTimestamp());
                array.add(o);
            }
            return array;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** The read state of the session's messages in the range, as messages with id and status. */
    public static List<ChatMessage> pullChatMessageStatus(String sessionId, long startSeq, long endSeq) {
        try {
            Garderex.MessageStatusResponse r = GarderexCall.call("messagestatus", Garderex.MessageStatusRequest.newBuilder()
                    .setSessionId(sessionId).setStartSeq(startSeq).setEndSeq(endSeq).build(), Garderex.MessageStatusResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return null;
            List<ChatMessage> list = new ArrayList<>();
            for (Garderex.StoredMessage s : r.getMessageList()) {
                ChatMessage m = new ChatMessage();
                m.setUniqueId(s.getUniqueId());
                m.setmSeqNO(s.getSeq());
                m.setReadStatus(s.getReadByPeer() ? "peer_read" : "unread");
                list.add(m);
            }
            return list;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** Deletes messages of the session (given by id, or by the peer's JID) on the server. */
    public String delSingleChatMsgToServer(String sessionOrPeer, List<Long> seqNos) {
        String sessionId = sessionOrPeer;
        if (sessionOrPeer != null && sessionOrPeer.contains("@")) {
            sessionId = SessionManager.getInstance().generateSessionID(sessionOrPeer);
        }
        try {
            Garderex.SdkOpResponse r = GarderexCall.call("deletemessages", Garderex.DeleteMessagesRequest.newBuilder()
                    .setSessionId(sessionId).addAllSeq(seqNos).build(), Garderex.SdkOpResponse::parseFrom);
            return r.getResult().getReturnCode() == 0 ? "success" : r.getResult().getDescription();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    private static AttachFileManageInfo fileQuery(Garderex.FileMessageQueryRequest q) {
        try {
            Garderex.FileMessageQueryResponse r = GarderexCall.call("filemessages", q, Garderex.FileMessageQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return null;
            AttachFileManageInfo info = new AttachFileManageInfo();
            info.setTotalCount(r.getTotalCount());
            info.setmChatMsgs(toMessages(r.getMessageList()));
            return info;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    private static Garderex.FileMessageQueryRequest.Builder page(long start, int count, String keyword, Garderex.ResultSortType sort) {
        Garderex.FileMessageQueryRequest.Builder q = Garderex.FileMessageQueryRequest.newBuilder().setStart(start).setCount(count);
        if (!TextUtils.isEmpty(keyword)) q.setKeyword(keyword);
        if (sort != null) q.setSortType(sort);
        return q;
    }

    /** A page of the files the account keeps in a cloud directory. */
    public AttachFileManageInfo queryAKCloudMessageFromServer(long directoryId, long start, int count, String keyword,
                                                              Garderex.ResultSortType sort) {
        return fileQuery(page(start, count, keyword, sort).setDirectoryId(directoryId).build());
    }

    /** A page of the files sent in the session with the peer (a user or a group). */
    public AttachFileManageInfo queryMessageForManage(String peer, String sessionType, long start, int count, String keyword,
                                                      Garderex.ResultSortType sort) {
        String jid = "session_groupchat".equals(sessionType) ? GroupManager.getInstance().groupJid(peer) : GardeRexUtils.jidOfName(peer);
        return fileQuery(page(start, count, keyword, sort).setSessionId(SessionManager.getInstance().generateSessionID(jid)).build());
    }

    /** A page of the files of the session with the peer, checkCount of them at a time. */
    public AttachFileManageInfo queryMessageForCheck(String peer, long start, int count, int checkCount, String keyword,
                                                     Garderex.ResultSortType sort) {
        String jid = peer != null && peer.contains("@") ? peer : GardeRexUtils.jidOfName(peer);
        return fileQuery(page(start, Math.max(count, checkCount), keyword, sort)
                .setSessionId(SessionManager.getInstance().generateSessionID(jid)).build());
    }

    /** The account's cloud directories. */
    public List<Garderex.MiyunDirectory> queryClassifyFromServer() {
        Garderex.MiyunDirectoryQueryResponse r = GarderexCall.call("miyundirs",
                Garderex.MiyunDirectoryQueryRequest.getDefaultInstance(), Garderex.MiyunDirectoryQueryResponse::parseFrom);
        return new ArrayList<>(r.getDirectoryList());
    }

    /** Files the messages (by sequence number) into the directory; emits whether the server did. */
    public Observable<Boolean> resetMsgsDirectory(long directoryId, List<Long> seqNos) {
        return Observable.fromCallable(() -> {
            Garderex.SdkOpResponse r = GarderexCall.call("miyunmove", Garderex.MiyunMoveRequest.newBuilder()
                    .setDirectoryId(directoryId).addAllSeq(seqNos).build(), Garderex.SdkOpResponse::parseFrom);
            return r.getResult().getReturnCode() == 0;
        });
    }

    public ArrayList<AsimMiYunClassifyItem> getClassifyItemList() {
        return new ArrayList<>(classifyItems.values());
    }

    public void addOneClassifyItem(AsimMiYunClassifyItem item) {
        if (item != null) classifyItems.put(item.getDirectoryId(), item);
    }

    public AsimMiYunClassifyItem getClassifyItem(long directoryId) {
        return classifyItems.get(directoryId);
    }

    public void clearClassifyItems() {
        classifyItems.clear();
    }

    /** Confirms the group's top message; emits the session id once the server took it. */
    public Observable<String> consumeOneTopMessageWithRX(String sessionId, String with, long seqNo) {
        return Observable.fromCallable(() -> {
            Garderex.SdkOpResponse r = GarderexCall.call("topmessageconsume", Garderex.TopMessageConsumeRequest.newBuilder()
                    .setSessionId(sessionId).setWith(with).setSeq(seqNo).build(), Garderex.SdkOpResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            return sessionId;
        });
    }

    /** What the server knows of the app that shared into the chat; an error when it knows none. */
    public Observable<ThirdAppInfo> queryThirdAppInfo(String appId) {
        return Observable.fromCallable(() -> {
            Garderex.ThirdAppQueryResponse r = GarderexCall.call("thirdapp",
                    Garderex.ThirdAppQueryRequest.newBuilder().setAppId(appId == null ? "" : appId).build(),
                    Garderex.ThirdAppQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            ThirdAppInfo info = new ThirdAppInfo();
            info.setAppId(r.getAppId());
            info.setName(r.getName());
            info.setIconUrl(r.getIconUrl());
            return info;
        });
    }

    // ---------------------------------------------------------------- lists

    /** The stored messages with the peer of the type. */
    public Observable<List<ChatMessage>> queryAllMessageListWithRx(String with, String type) {
        return Observable.fromCallable(() -> {
            DataBaseHelper db = dbHelper;
            if (db == null) return new ArrayList<ChatMessage>();
            return db.queryForList(MessageManager::mapRow,
                    "SELECT * FROM im_message WHERE with_jid=? AND type=? ORDER BY timestamp", new String[]{bare(with), type});
        });
    }

    /** The mass-sent messages, newest first, each with the targets it went to. */
    public Observable<List<BroadcastBaseMessage>> getBroadcastMessageListWithRx() {
        return Observable.fromCallable(() -> {
            List<BroadcastBaseMessage> list = new ArrayList<>();
            DataBaseHelper db = dbHelper;
            if (db == null) return list;
            for (ChatMessage m : db.queryForList(MessageManager::mapRow,
                    "SELECT * FROM im_message WHERE chatType=? ORDER BY timestamp DESC", new String[]{"broadcast"})) {
                BroadcastBaseMessage b = new BroadcastBaseMessage();
                b.setTimestamp(parseLong(m.getTimestamp(), 0));
                b.setSendTargets(m.getSessionId() == null ? new ArrayList<>()
                        : new ArrayList<>(java.util.Arrays.asList(m.getSessionId().split(","))));
                b.setMessage(m);
                list.add(b);
            }
            return list;
        });
    }

    public Observable<Boolean> deleteAllBroadcastMessage() {
        return Observable.fromCallable(() -> {
            DataBaseHelper db = dbHelper;
            if (db == null) return false;
            db.deleteByCondition(TABLE, "chatType=?", new String[]{"broadcast"});
            countDataBySession();
            return true;
        });
    }

    // ---------------------------------------------------------------- forwarding

    /** Forwards the messages (or what was shared from another app) to the targets; see the long form. */
    public void newTransform(android.app.Activity host, List messages, Object[] shareInfo,
                             callback.TransformCallback callback, ArrayList targets, boolean multiSelect) {
        newTransform(host, messages, shareInfo, callback, targets, false, false, multiSelect, "");
    }

    /**
     * Forwards the messages to each target (a User, a Group, a session or a JID) on the send
     * worker: each gets a copy of every message, stored in its chat and sent. With no messages, what
     * another app shared (shareInfo: its MIME type, the shared file's Uri and the Intent, whose
     * text is used) is sent instead. With shouldDelete the originals also leave the table of
     * messages still to be forwarded. The callback hears onSuccess when every copy went out.
     * host, isRetry, multiSelect and sender (who asked for it) go to the log only.
     */
    public void newTransform(Object host, List messages, Object[] shareInfo, callback.TransformCallback callback,
                             ArrayList targets, boolean shouldDelete, boolean isRetry, boolean multiSelect, String sender) {
        addHandlerIntoSender(() -> {
            List<ChatMessage> sources = new ArrayList<>();
            if (messages != null) {
                for (Object o : messages) if (o instanceof ChatMessage) sources.add((ChatMessage) o);
            }
            boolean ok = targets != null && !targets.isEmpty();
            if (!ok) Log.w(TAG, "forward without target, from " + sender);
            if (ok) {
                for (Object target : targets) {
                    String with = forwardTargetJid(target);
                    String chatType = target instanceof ak.im.module.Group
                            || (target instanceof AKSessionBean && "group".equals(((AKSessionBean) target).getChatType())) ? "group" : "single";
                    if (TextUtils.isEmpty(with)) {
                        ok = false;
                        continue;
                    }
                    List<ChatMessage> copies = new ArrayList<>();
                    if (sources.isEmpty()) {
                        ChatMessage shared = sharedMessage(shareInfo, with, chatType);
                        if (shared != null) copies.add(shared);
                    } else {
                        for (ChatMessage m : sources) copies.add(forwardCopy(m, with, chatType));
                    }
                    if (copies.isEmpty()) ok = false;
                    for (ChatMessage copy : copies) {
                        if (!sendForwarded(copy)) ok = false;
                    }
                }
            }
            if (ok && shouldDelete) {
                for (ChatMessage m : sources) removeFromTransformTable(m.getUniqueId());
            }
            Log.i(TAG, "forward of " + sources.size() + " message(s) to " + (targets == null ? 0 : targets.size())
                    + " target(s) by " + sender + (isRetry ? " (retry)" : "") + (multiSelect ? " (multi)" : "") + ": " + ok);
            if (callback != null) {
                if (ok) callback.onSuccess();
                else callback.onFailed();
            }
        });
    }

    private static String forwardTargetJid(Object target) {
        if (target instanceof ak.im.module.User) return ((ak.im.module.User) target).getJID();
        if (target instanceof ak.im.module.Group) return ((ak.im.module.Group) target).getName();
        if (target instanceof AKSessionBean) return ((AKSessionBean) target).getWith();
        if (target instanceof String) {
            String t = (String) target;
            return t.contains("@") ? t : GardeRexUtils.jidOfName(t);
        }
        return null;
    }

    /** A new outgoing message with the content (and attachment) of m, to with. */
    private static ChatMessage forwardCopy(ChatMessage m, String with, String chatType) {
        ChatMessage copy = newOutgoing(m.getType(), with, chatType);
        copy.setContent(m.getContent());
        copy.setAttachment(m.getAttachment());
        if ("card".equals(m.getType())) copy.loadsCardInfo(m.getContent());
        return copy;
    }

    /** The message for what another app shared: its text, or the shared file as an image or file. */
    private static ChatMessage sharedMessage(Object[] shareInfo, String with, String chatType) {
        if (shareInfo == null || shareInfo.length < 3) return null;
        String mime = shareInfo[0] instanceof String ? (String) shareInfo[0] : null;
        android.net.Uri uri = shareInfo[1] instanceof android.net.Uri ? (android.net.Uri) shareInfo[1] : null;
        android.content.Intent intent = shareInfo[2] instanceof android.content.Intent ? (android.content.Intent) shareInfo[2] : null;
        if (uri != null) {
            String path = ak.im.utils.FileUtil.getPath(app.im.ContextBroadcaster.get(), uri);
            if (TextUtils.isEmpty(path)) return null;
            if (mime != null && mime.startsWith("image/")) {
                return generateOneImageMessage(path, with, chatType, null, null, 0, null, null, null);
            }
            ChatMessage m = newOutgoing("file", with, chatType);
            Attachment a = new Attachment();
            File f = new File(path);
            a.setSrcUri(f.getAbsolutePath());
            a.setFilename(f.getName());
            a.setSize(Long.toString(f.length()));
            m.setAttachment(a);
            return m;
        }
        String text = intent == null ? null : intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) return null;
        ChatMessage m = newOutgoing("text", with, chatType);
        m.setContent(text);
        return m;
    }

    /** Stores the copy and sends it to its chat (a group's room or a user). */
    private boolean sendForwarded(ChatMessage copy) {
        saveIMMessage(copy);
        org.jivesoftware.smack.tcp.XMPPTCPConnection c = XMPPConnectionManager.getInstance().getConnection();
        boolean sent = false;
        if (c != null && c.isAuthenticated()) {
            try {
                Message msg = new Message(org.jxmpp.jid.impl.JidCreate.from(bare(copy.getWith())),
                        "group".equals(copy.getChatType()) ? Message.Type.groupchat : Message.Type.chat);
                uploadShared(copy);
                String body = copy.getContent();
                if (copy.getAttachment() != null && (body == null || !body.startsWith("{"))) body = copy.getAttachment().dumps(false);
                msg.setBody(body == null ? "" : body);
                addProperty(msg, "message.prop.type", "message.prop.type.chat");
                addProperty(msg, "message.prop.im.msgtype", copy.getType());
                addProperty(msg, "message.prop.id", copy.getUniqueId());
                addProperty(msg, "message.prop.timestamp", copy.getTimestamp());
                addProperty(msg, "message.prop.time", copy.getTime());
                addProperty(msg, "message.prop.chattype", copy.getChatType());
                addProperty(msg, "message.prop.security", copy.getSecurity());
                addProperty(msg, "message.prop.destroy", copy.getDestroy());
                c.sendStanza(msg);
                sent = true;
            } catch (Exception e) {
                Log.w(TAG, "forward to " + copy.getWith() + " failed:" + e.getMessage());
            }
        }
        copy.setStatus(sent ? "success" : "error");
        updateIMMessage(copy);
        EventBusUtils.sendEvent(new CipherDeleteEvent(copy, true, false));
        return sent;
    }

    /** A shared file still only on this phone goes to the server's file store first, as a chat's file does; its key and address go on it. */
    private static void uploadShared(ChatMessage copy) {
        Attachment a = copy.getAttachment();
        if (a == null || !TextUtils.isEmpty(a.getKey()) || !ak.im.utils.FileUtil.checkPathValid(a.getSrcUri())) return;
        ak.im.module.AllUploadInfo info = new ak.im.module.AllUploadInfo();
        info.uploadFile = new File(a.getSrcUri());
        info.chatType = "group".equals(copy.getChatType()) ? Garderex.ChatType.GroupChat : Garderex.ChatType.SingleChat;
        info.with = bare(copy.getWith());
        ak.im.module.UploadFileResult up = ak.im.utils.FileUtil.uploadFile("main", info, -1, false, false, new HashMap(), null, null).blockingFirst();
        a.setKey(up.getmName());
        a.setFileUrl(up.getCompleteLink());
    }

    // ---------------------------------------------------------------- helpers

    public static String genUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String bare(String jid) {
        if (jid == null) return "";
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static long parseLong(String s, long fallback) {
        if (TextUtils.isEmpty(s)) return fallback;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) return -1;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Creates a cloud directory of the account; the directory the server made, or an error with its reason. */
    public Garderex.MiyunDirectory createClassifyOnServer(String name) {
        Garderex.MiyunDirectoryCreateResponse r = GarderexCall.call("miyundircreate",
                Garderex.MiyunDirectoryCreateRequest.newBuilder().setName(name).build(), Garderex.MiyunDirectoryCreateResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
        return r.getDirectory();
    }

    /** Deletes a cloud directory of the account; its messages are filed nowhere. */
    public void deleteClassifyOnServer(long directoryId) {
        Garderex.SdkOpResponse r = GarderexCall.call("miyundirdelete",
                Garderex.MiyunDirectoryDeleteRequest.newBuilder().setDirectoryId(directoryId).build(), Garderex.SdkOpResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
    }

    /** Renames a cloud directory of the account. */
    public void renameClassifyOnServer(long directoryId, String name) {
        Garderex.SdkOpResponse r = GarderexCall.call("miyundirrename",
                Garderex.MiyunDirectoryRenameRequest.newBuilder().setDirectoryId(directoryId).setName(name).build(), Garderex.SdkOpResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
    }

    /** A new outgoing message of the type to with (a user's or a group's JID), plain and not burning, without a body yet. */
    public static ChatMessage generateOutgoingMessage(String type, String with, String chatType) {
        return newOutgoing(type, with, chatType);
    }

    /** Stores the message in its chat and sends it (to a group's room or to a user); whether it went out. */
    public boolean storeAndSend(ChatMessage m) {
        return sendForwarded(m);
    }
}
