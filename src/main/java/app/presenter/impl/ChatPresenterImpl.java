/*
 * Keeps one chat's messages and turns them into list rows, then sends new messages to the peer.
 * Stored messages are merged into messagePool by unique id. displayAllMessageInPool filters them
 * with accept, sorts them, keeps the newest shownCount and puts a time row before each gap of more
 * than five minutes; the rows go to one ChatAdapter, which is made lazily. Adding, replacing and
 * removing a single message edit chatItems in place rather than rebuilding them. sendMessage
 * stores and lists a message, then queues a PeerMessageSender on the sending thread; that sender
 * reports back through onSentResult, which stores the status and redraws the row on the UI thread.
 */
package app.presenter.impl;

import ak.im.module.AllUploadInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatMessageSorter;
import ak.im.module.ChatTimeStamp;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import app.event.CipherDeleteEvent;
import app.im.R;
import callback.SendCallback;
import event.SendResult;
import event.SessionRemoteDestroyEvent;
import im.ui.view.ChatAdapter;
import presenter.ChatPresenter;
import task.RecvTask;

import android.text.TextUtils;
import com.asim.protobuf.Garderex;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter of a single, channel, bot or feedback chat. It keeps the chat's messages in a pool
 * keyed by unique id, shows the newest page of them as rows (with a time row between messages
 * more than five minutes apart) through a ChatAdapter, and sends new messages to the peer.
 */
public class ChatPresenterImpl implements ChatPresenter, SendCallback {
    private static final String TAG = "ChatPresenterImpl";
    /** Rows loaded per page; pulling down at the top adds one more page. */
    protected static final int PAGE_SIZE = 20;
    /**
     * Five minutes in milliseconds (300000). Messages at 10:00:00 and 10:05:00 are exactly 300000
     * apart, which is not more than the gap, so no time row goes between them; at 10:05:01 one
     * does.
     */
    private static final long TIME_ROW_GAP = 5 * 60 * 1000L;

    /** Told whenever a page of records went into the list. */
    public interface ChatRecordListener {
        /** count rows were added on top, or the list was rebuilt (toBottom: show its end). */
        void onRecordsLoaded(int count, boolean toBottom);
    }

    protected final BaseChatActivity view;
    protected final IBaseActivity activity;
    protected final String with;
    protected final String chatType;
    /** An emoticon the user picked before the presenter existed; sent once the chat is ready. */
    public String pendingEmoticonPath;
    public ChatRecordListener chatRecordListener;

    /**
     * Holds every message merged in, including ones accept rejects, which simply get no row.
     * Insertion order does not matter, because rows are built from a sorted copy.
     */
    protected final Map<String, ChatMessage> messagePool = new LinkedHashMap<>();
    protected final List<ChatMessageItem> chatItems = new ArrayList<>();
    protected ChatAdapter adapter;
    /**
     * The number of accepted messages shown. It grows by PAGE_SIZE on each pull and by one for
     * each appended row, and goes back to PAGE_SIZE on a reset load.
     */
    protected int shownCount = PAGE_SIZE;
    /** The last message sent in this chat, which a custom bot is answering. */
    private ChatMessage bigSendMsg;

    public ChatPresenterImpl(BaseChatActivity view, IBaseActivity activity, String with, String chatType) {
        this.view = view;
        this.activity = activity;
        this.with = with;
        this.chatType = chatType;
    }

    /**
     * Null until sendMessage is first called; resendMessage does not change it.
     */
    public ChatMessage getBigSendMsg() {
        return bigSendMsg;
    }

    @Override
    public List<ChatMessageItem> getChatItems() {
        return chatItems;
    }

    /** The messages of the chat as stored. */
    protected List<ChatMessage> queryMessages() {
        return MessageManager.getInstance().getMessagesWith(with);
    }

    /** Whether the message is shown: encrypted ones only in security mode (or in a plain chat). */
    protected boolean accept(ChatMessage m) {
        // Hidden messages never get a row, and a message with no security value counts as plain.
        if (m == null || "hide".equals(m.getStatus())) {
            return false;
        }
        String security = m.getSecurity() == null ? "plain" : m.getSecurity();
        return "plain".equals(security) || AKeyManager.isSecurity() || view.isPlaintChat();
    }

    @Override
    public void loadMessageFromDatabase(boolean reset, boolean scrollToBottom) {
        // Without reset, stored messages are laid over the pool by unique id, so anything still in
        // the pool but gone from storage stays listed.
        if (reset) {
            messagePool.clear();
            shownCount = PAGE_SIZE;
        }
        for (ChatMessage m : queryMessages()) {
            messagePool.put(m.getUniqueId(), m);
        }
        // The rows are rebuilt before markShownRead so that it sees what is now on screen. The
        // pending emoticon is sent after that and is appended as one more row.
        displayAllMessageInPool();
        markShownRead();
        if (pendingEmoticonPath != null) {
            Log.i(TAG, "pending emoticon:" + pendingEmoticonPath);
            // Cleared before sending, so a later load does not send the same emoticon again.
            String path = pendingEmoticonPath;
            pendingEmoticonPath = null;
            sendMessage(MessageManager.generateOneImageMessage(path, with, chatType, null, null, 0, null, null, null));
        }
        // The count passed is all rows, time rows included.
        if (chatRecordListener != null) {
            chatRecordListener.onRecordsLoaded(chatItems.size(), scrollToBottom);
        } else if (scrollToBottom) {
            jumpToMessageListBottom();
        }
    }

    @Override
    public void loadMessageFromDatabase(boolean reset) {
        loadMessageFromDatabase(reset, true);
    }

    @Override
    public void pushUpChatRecord() {
        int before = chatItems.size();
        // Nothing older is left when every accepted message is already within shownCount. With 45
        // accepted messages, pulls raise shownCount from 20 to 40 and then 60; the next pull
        // returns here because 45 <= 60.
        if (countAccepted() <= shownCount) {
            return;
        }
        shownCount += PAGE_SIZE;
        displayAllMessageInPool();
        // The difference includes any new time rows. Without a listener, the list scrolls to the
        // last newly added row, or to 0 when none were added.
        int added = chatItems.size() - before;
        if (chatRecordListener != null) {
            chatRecordListener.onRecordsLoaded(added, false);
        } else {
            view.scrollListTo(Math.max(added - 1, 0));
        }
    }

    private int countAccepted() {
        int n = 0;
        for (ChatMessage m : messagePool.values()) {
            if (accept(m)) n++;
        }
        return n;
    }

    /** Rebuilds the rows from the pool: the newest shownCount messages, oldest first. */
    @Override
    public void displayAllMessageInPool() {
        List<ChatMessage> all = new ArrayList<>();
        for (ChatMessage m : messagePool.values()) {
            if (accept(m)) all.add(m);
        }
        Collections.sort(all, new ChatMessageSorter());
        // Keeps the tail of the sorted list: with 30 accepted messages and shownCount 20, the ones
        // at indices 10 to 29.
        if (all.size() > shownCount) {
            all = all.subList(all.size() - shownCount, all.size());
        }
        chatItems.clear();
        // A starting value of -1 makes the first shown message always get a time row.
        long last = -1;
        for (ChatMessage m : all) {
            long ts = timestamp(m);
            if (last < 0 || ts - last > TIME_ROW_GAP) {
                chatItems.add(timeRow(ts));
            }
            last = ts;
            chatItems.add(toItem(m));
        }
        ensureAdapter();
        adapter.notifyDataSetChanged();
    }

    private void ensureAdapter() {
        if (adapter == null) {
            // Made and bound only once. Later rebuilds reuse it, because chatItems is the same
            // list object, cleared and refilled.
            adapter = new ChatAdapter(view, chatItems);
            view.bindListViewAdapter(adapter);
        }
    }

    private static long timestamp(ChatMessage m) {
        try {
            // A missing or unparsable timestamp counts as 0 for sorting gaps and time rows.
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0L;
        }
    }

    private static ChatMessageItem timeRow(long ts) {
        // A time row is told apart from a message row only by its ChatTimeStamp value, which is
        // what removeMessage and indexOf check.
        ChatTimeStamp stamp = new ChatTimeStamp();
        stamp.timeStampLong = ts;
        ChatMessageItem item = new ChatMessageItem();
        item.setType("time");
        item.setValue(stamp);
        return item;
    }

    protected static ChatMessageItem toItem(ChatMessage m) {
        ChatMessageItem item = new ChatMessageItem();
        item.setType(m.getType());
        item.setValue(m);
        return item;
    }

    /** Received messages now on screen are read, except burn, voice, video and file ones. */
    private void markShownRead() {
        // Only unread received messages that are not burn ones and not audio, video or file are
        // marked. They are marked in memory and in storage; the server is told their ids on the
        // sending thread, and only when the privacy switch is on.
        ArrayList<String> read = new ArrayList<>();
        for (ChatMessageItem item : chatItems) {
            if (!(item.getValue() instanceof ChatMessage)) continue;
            ChatMessage m = (ChatMessage) item.getValue();
            String type = m.getType();
            if ("recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus())
                    && (TextUtils.isEmpty(m.getDestroy()) || "never_burn".equals(m.getDestroy()))
                    && !"audio".equals(type) && !"video".equals(type) && !"file".equals(type)) {
                m.setReadStatus("read");
                MessageManager.getInstance().updateReadStatusByUniqueId(m.getUniqueId(), "read");
                read.add(m.getUniqueId());
            }
        }
        if (!read.isEmpty() && AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
            MessageManager.addHandlerIntoSender(() -> MessageManager.setReadToServer(read, with, chatType));
        }
    }

    @Override
    public void jumpToMessageListBottom() {
        view.scrollListTo(-1);
    }

    @Override
    public void addMessageIntoMessagePool(ChatMessage message) {
        // Without a unique id there is no pool key, so such messages are dropped.
        if (message == null || TextUtils.isEmpty(message.getUniqueId())) {
            return;
        }
        // Checked before the put: a known message is redrawn in its row, while a new one is
        // appended only if accept allows it, though it enters the pool either way.
        boolean listed = messagePool.containsKey(message.getUniqueId());
        messagePool.put(message.getUniqueId(), message);
        if (listed) {
            justReplaceThisMsg(message);
        } else if (accept(message)) {
            appendRow(message);
        }
    }

    private void appendRow(ChatMessage m) {
        long ts = timestamp(m);
        long last = -1;
        // Walks back past time rows to the newest message row. An empty list leaves last at -1, so
        // a time row comes first.
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (chatItems.get(i).getValue() instanceof ChatMessage) {
                last = timestamp((ChatMessage) chatItems.get(i).getValue());
                break;
            }
        }
        if (last < 0 || ts - last > TIME_ROW_GAP) {
            chatItems.add(timeRow(ts));
        }
        chatItems.add(toItem(m));
        // Raised so that a later rebuild still starts at the same oldest message instead of
        // dropping one to make room.
        shownCount++;
        ensureAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public ChatMessage getOneMessageByUid(String uniqueId) {
        return uniqueId == null ? null : messagePool.get(uniqueId);
    }

    @Override
    public void removeMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // Leaves the pool even when it has no row.
        messagePool.remove(message.getUniqueId());
        int index = indexOf(message.getUniqueId());
        if (index < 0) {
            return;
        }
        // After the remove, index points at what followed. Rows [time, A, time, B] with A removed
        // become [time, time, B]; the time row at index 0 is then orphaned and goes, leaving
        // [time, B].
        chatItems.remove(index);
        // A time row left with no message under it goes too.
        if (index > 0 && chatItems.get(index - 1).getValue() instanceof ChatTimeStamp
                && (index == chatItems.size() || chatItems.get(index).getValue() instanceof ChatTimeStamp)) {
            chatItems.remove(index - 1);
        }
        ensureAdapter();
        adapter.notifyDataSetChanged();
    }

    protected int indexOf(String uniqueId) {
        // Scans from the newest row back and returns the first match found, or -1. A null id never
        // matches.
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            Object v = chatItems.get(i).getValue();
            if (v instanceof ChatMessage && uniqueId != null && uniqueId.equals(((ChatMessage) v).getUniqueId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void justReplaceThisMsg(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The pool takes the new object even when the message has no row; only a listed row is
        // redrawn, and only that row is notified.
        messagePool.put(message.getUniqueId(), message);
        int index = indexOf(message.getUniqueId());
        if (index < 0) {
            return;
        }
        chatItems.set(index, toItem(message));
        ensureAdapter();
        adapter.notifyItemChanged(index);
    }

    @Override
    public void refreshMessageReadStatus(ChatMessage message) {
        if (message == null) {
            return;
        }
        MessageManager.getInstance().updateReadStatusByUniqueId(message.getUniqueId(), message.getReadStatus());
        justReplaceThisMsg(message);
    }

    @Override
    public boolean beforeOpCheckMessageAttach(ChatMessage message, boolean showToast) {
        // Holds only when the attachment's source path passes FileUtil.checkPathValid; otherwise
        // the toast asks for a download first.
        boolean ok = message != null && message.getAttachment() != null
                && FileUtil.checkPathValid(message.getAttachment().getSrcUri());
        if (!ok && showToast) {
            activity.showToast(R.string.first_download);
        }
        return ok;
    }

    @Override
    public void handleSyncAllFinishEvent() {
        // A merge without reset and without scrolling, so the reader's place is kept.
        loadMessageFromDatabase(false, false);
    }

    @Override
    public void handleRefreshEvent(CipherDeleteEvent event) {
        ChatMessage m = event.message;
        if (m == null) {
            // An event without a message refreshes the whole chat; superRefresh decides whether
            // the pool is reset.
            loadMessageFromDatabase(event.superRefresh, false);
            return;
        }
        // Events for other chats are ignored.
        if (with == null || !with.equals(m.getWith())) {
            return;
        }
        // Removal wins over everything else. A message already pooled is replaced, and an unknown
        // one is added only when needAdd is set.
        if (event.needRemove) {
            removeMessage(m);
        } else if (messagePool.containsKey(m.getUniqueId())) {
            justReplaceThisMsg(m);
        } else if (event.needAdd) {
            addMessageIntoMessagePool(m);
            // A received message just added is on screen, so it is marked read at once.
            if ("recv_message".equals(m.getDir())) {
                markShownRead();
            }
            jumpToMessageListBottom();
        }
    }

    @Override
    public void handleSessionRemoteDestroy(SessionRemoteDestroyEvent event) {
        // The peer destroyed the session, so the pool and page size are reset and the list is
        // reloaded from storage.
        loadMessageFromDatabase(true, false);
    }

    /** Stores the message, lists it and queues it for sending. */
    @Override
    public void sendMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The storage id goes onto the message as a string before it is listed and queued.
        long id = MessageManager.getInstance().saveIMMessage(message);
        message.setId(Long.toString(id));
        bigSendMsg = message;
        addMessageIntoMessagePool(message);
        dispatch(message, false);
    }

    @Override
    public void resendMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The in-progress status is stored and shown before the message is queued again.
        message.setStatus("inprogress");
        MessageManager.getInstance().updateIMMessage(message);
        justReplaceThisMsg(message);
        dispatch(message, true);
    }

    /** Hands the message to the sending thread. */
    protected void dispatch(ChatMessage message, boolean retry) {
        MessageManager.addHandlerIntoSender(new PeerMessageSender(message, this));
    }

    /** The send ended: the new status is stored and the row redrawn on the main thread. */
    @Override
    public void onSentResult(ChatMessage message, SendResult result) {
        if (message == null) {
            return;
        }
        // PeerMessageSender always passes a null result, so the status it set stands; a non-zero
        // return code forces an error.
        if (result != null && result.getResult().getReturnCode() != 0) {
            message.setStatus("error");
        }
        MessageManager.getInstance().updateIMMessage(message);
        SessionManager.getInstance().updateSessionByMessage(message);
        // Storage is updated on the calling thread, while the row is redrawn on the UI thread.
        view.runOnUiThread(() -> justReplaceThisMsg(message));
    }

    /**
     * Sends one message of a single chat to the peer as a chat stanza carrying the message
     * properties the receiving side reads.
     */
    static class PeerMessageSender implements RecvTask {
        private final ChatMessage m;
        private final SendCallback callback;

        PeerMessageSender(ChatMessage m, SendCallback callback) {
            this.m = m;
            this.callback = callback;
        }

        @Override
        public void execute() {
            XMPPTCPConnection c = XMPPConnectionManager.getInstance().getConnection();
            // Without an authenticated connection nothing is tried, and the message is reported as
            // an error.
            if (c == null || !c.isAuthenticated()) {
                m.setStatus("error");
                callback.onSentResult(m, null);
                return;
            }
            try {
                String to = GardeRexUtils.jidOfName(m.getWith()); // a feedback chat's peer is named without the domain
                // Drops the resource part, so "name@host/res" becomes "name@host".
                int slash = to.indexOf('/');
                if (slash > 0) to = to.substring(0, slash);
                Message msg = new Message(JidCreate.from(to), Message.Type.chat);
                // The unique id is used both as the stanza id and as the message.prop.id property.
                msg.setStanzaId(m.getUniqueId());
                boolean text = "text".equals(m.getType());
                // The attachment is uploaded before the body is built, so its key and link go into
                // the body. A failed upload throws, lands in the catch and marks the message as an
                // error.
                if (!text && m.getAttachment() != null) upload(m.getAttachment(), to);
                // Text messages, and messages with no attachment, carry their content; all others
                // carry the attachment as forPeer encodes it.
                msg.setBody(text || m.getAttachment() == null ? m.getContent() : forPeer(m.getAttachment()));
                MessageManager.addProperty(msg, "message.prop.id", m.getUniqueId());
                // Every kind goes as a chat message with its type, as the receiving side reads it.
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
                MessageManager.addProperty(msg, "message.prop.im.msgtype", m.getType());
                MessageManager.addProperty(msg, "message.prop.timestamp", m.getTimestamp());
                MessageManager.addProperty(msg, "message.prop.time", m.getTime());
                MessageManager.addProperty(msg, "message.prop.with", to);
                MessageManager.addProperty(msg, "message.prop.destroy", m.getDestroy());
                MessageManager.addProperty(msg, "message.prop.attention", m.getmAttention() == null ? "" : m.getmAttention());
                // Always sent as plain, whatever the message's own security value.
                MessageManager.addProperty(msg, "message.prop.security", "plain");
                // The chat type defaults to single.
                MessageManager.addProperty(msg, "message.prop.chattype", m.getChatType() == null ? "single" : m.getChatType());
                if (m.getmBeAtJidsList() != null) {
                    MessageManager.addProperty(msg, "message.prop.at", m.getmBeAtJidsList().toString());
                }
                if (m.getAttachment() != null && !TextUtils.isEmpty(m.getAttachment().getRefUid())) {
                    MessageManager.addProperty(msg, "message.prop.ref_uid", m.getAttachment().getRefUid());
                    MessageManager.addProperty(msg, "message.prop.ref_src", m.getAttachment().getRefSrc());
                    MessageManager.addProperty(msg, "message.prop.ref_body", m.getAttachment().getRefBody());
                }
                c.sendStanza(msg);
                // Success is set only after sendStanza returns without throwing.
                m.setStatus("success");
            } catch (Exception e) {
                Log.w(TAG, "send failed:" + e.getMessage());
                m.setStatus("error");
            }
            // Every path through execute reaches onSentResult exactly once: here, or in the early
            // return above.
            callback.onSentResult(m, null);
        }

        /** A local file not yet on the server goes to the server's file store; its key and address go on it. */
        private static void upload(Attachment a, String to) {
            // Nothing is uploaded when the attachment already has a key or its source path is not
            // valid.
            if (!TextUtils.isEmpty(a.getKey()) || !FileUtil.checkPathValid(a.getSrcUri())) return;
            AllUploadInfo info = new AllUploadInfo();
            info.uploadFile = new File(a.getSrcUri());
            info.chatType = Garderex.ChatType.SingleChat;
            info.with = to;
            // blockingFirst holds the sending thread until the upload emits, and an upload error
            // comes out as an exception to execute's catch.
            UploadFileResult up = FileUtil.uploadFile("main", info, -1, false, false, new HashMap(), null, null).blockingFirst();
            a.setKey(up.getmName());
            a.setFileUrl(up.getCompleteLink());
            a.setSize(Long.toString(info.uploadFile.length()));
        }

        /** The attachment as the peer gets it: without this device's paths and download state. */
        private static String forPeer(Attachment a) {
            Attachment copy = Attachment.loads(a.dumps(false));
            copy.setSrcUri(null);
            copy.setThumbUri(null);
            copy.setFileStatus(null);
            return copy.dumps(false);
        }
    }
}
