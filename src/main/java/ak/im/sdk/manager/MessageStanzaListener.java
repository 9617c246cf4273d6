/*
 * Receives message stanzas that have a body and sorts them by sender, resource and control type.
 * Each one is turned into work on MessageManager's receiver or sender queue, or handled right
 * away. Chat, card, attachment and screenshot messages become a RecvTask, which is queued once at
 * the end of processStanza. Destroy commands, receipts and server-status messages are each queued
 * as their own handler and return early. The private handlers look up the stored ChatMessage by
 * unique id or sequence number, update its read status or delete it, adjust the session and post
 * EventBus events. The owning MessageListenerManger supplies the Android context used for
 * broadcasts and attachment tasks.
 */
package ak.im.sdk.manager;

import app.im.BroadcastActions;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.CtrlMessage;
import ak.im.module.IMMessage;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.User;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;


import app.event.MessageEvent;
import app.event.TagTypePair;
import app.event.UserTimestampEvent;
import app.event.CipherDeleteEvent;
import app.event.MessageSeqEvent;

import app.util.CheckAction;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONTokener;

import rcvLanTextView.AttachmentRecvTask;
import task.RecvTask;
import rcvLanTextView.MucDestroyReceiptTask;
import rcvLanTextView.JidRemoteDestroyTask;
import rcvLanTextView.BulkDestroyRecvTask;
import rcvLanTextView.BulkDestroyReceiptTask;
import rcvLanTextView.RecvAckTask;
import rcvLanTextView.MessageConsumer;
import rcvLanTextView.ScreenshotRecvTask;

/**
 * Smack StanzaListener that does all of its work in processStanza. Its only state is the owning
 * manager, whose context is used for the remote-destroy broadcast and for AttachmentRecvTask.
 */
class MessageStanzaListener implements StanzaListener {
    final MessageListenerManger outer;

    MessageStanzaListener(MessageListenerManger messageListenerManger) {
        this.outer = messageListenerManger;
    }

    /**
     * The cast to Message requires that only message stanzas reach this listener. When the body is
     * null or empty, nothing happens beyond the two log lines.
     */
    @Override // org.jivesoftware.smack.StanzaListener
    public void processStanza(Stanza stanza) {
        Log.i("MessageListenerManger", "chat message listener in" + stanza.getStanzaId());
        String stanzaId = stanza.getStanzaId();
        Message message = (Message) stanza;
        String jid = MessageManager.getJid(message, true);
        if (!TextUtils.isEmpty(message.getBody())) {
            String username = AppConfigManager.getInstance().getUsername();
            String msgType = MessageManager.getStringProperty(message, "message.prop.type");
            String resource = MessageManager.getResource(message);
            String ctrlMsgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            // Call-control types from any sender other than this account go straight to
            // VoIpManager, with only the user part of the jid, so "u1@host" becomes "u1". Nothing
            // else is done with such a message.
            if (org.pjsip.pjsua2.app.VoIpManager.isCallCtrl(ctrlMsgType) && !UserManager.getInstance().isUserMebyJID(jid)) {
                org.pjsip.pjsua2.app.VoIpManager.getInstance().handleCallCtrl(jid.split("@")[0], ctrlMsgType, message.getBody());
                return;
            }
            // A friend request is logged as a checkpoint only when the requester's user name
            // differs from this account's user name. Any parse or lookup failure is swallowed, and
            // the message then continues through the normal routing below.
            if ("friendsandmucrooms_notification.friend_request".equals(ctrlMsgType)) {
                try {
                    JSONObject requestJson = JSON.parseObject(message.getBody());
                    String userNameByJid = UserManager.getInstance().getUserNameByJid(requestJson.getString("requester"));
                    if (!AppConfigManager.getInstance().getUsername().equals(userNameByJid)) {
                        AKCCheckPoint.aliyunLog(new FriendRequestLogFields(this, userNameByJid), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
                    }
                } catch (Exception ignored) {
                }
            }
            // A sender counts as a feedback operator only if this client may deal with feedback
            // and the jid starts with "operator".
            boolean isFeedbackOperator = AppConfigManager.getInstance().canDealFeedback() && jid.startsWith("operator");
            Message receivedMessage = message;
            // This block runs for messages sent from this account (for example, from another of
            // its devices) or from a feedback operator.
            if (UserManager.getInstance().isUserMebyJID(jid) || isFeedbackOperator) {
                // The filter branch is taken when the sender is another user and not an operator,
                // or when the message is neither a chat-type message nor an attachment control.
                // The else branch therefore only sees chat or attachment messages that this
                // account sent itself, or that an operator sent.
                if ((!username.equals(jid.split("@")[0]) && !isFeedbackOperator) || (!"message.prop.type.chat".equals(msgType) && !CtrlMessage.isAttachmentMsg(ctrlMsgType))) {
                    Log.i("MessageListenerManger", "receive message from  user " + jid);
                    // The non-short-circuit | evaluates every equals call, but the result is the
                    // same as with ||. Only these fourteen control types get past this point.
                    // muc_confirm_receipts has no dedicated branch below, so it ends up in the
                    // final else branch.
                    if (!("remote_destroy".equals(ctrlMsgType) | "bulk_remote_destroy".equals(ctrlMsgType) | "jid_remote_destroy".equals(ctrlMsgType) | "destroy_receipts".equals(ctrlMsgType) | "remote_destroy_receipts".equals(ctrlMsgType) | "bulk_remote_destroy_receipts".equals(ctrlMsgType) | "room_remote_destroy_receipts".equals(ctrlMsgType) | "jid_destroy_all_receipts".equals(ctrlMsgType) | "read_receipts".equals(ctrlMsgType) | "feedback_read_receipts".equals(ctrlMsgType) | "recv_receipts".equals(ctrlMsgType) | "muc_confirm_receipts".equals(ctrlMsgType) | "remote_server_connection_status".equals(ctrlMsgType) | "remote_server_unavailable".equals(ctrlMsgType))) {
                        Log.w("MessageListenerManger", "other chat type ,ignore:" + ctrlMsgType);
                        return;
                    }
                } else {
                    Log.i("MessageListenerManger", "receive message from me:" + resource);
                    // Builds a reliability record for a message this account sent from elsewhere.
                    // The id joins "with" and the message id, so with "u2@host" and id "42" it
                    // becomes "u2@host_42". A missing seqNo is stored as -1, and a non-numeric one
                    // throws out of processStanza.
                    ReceiveReceiptMessage receiveReceiptMessage = new ReceiveReceiptMessage(receivedMessage);
                    receiveReceiptMessage.setMessageType("message");
                    String timestamp = MessageManager.getStringProperty(receivedMessage, "message.prop.timestamp");
                    String with = MessageManager.getStringProperty(receivedMessage, "message.prop.with");
                    String msgId = MessageManager.getStringProperty(receivedMessage, "message.prop.id");
                    String seqNo = MessageManager.getStringProperty(receivedMessage, "message.prop.seqNo");
                    String messageId = with + "_" + msgId;
                    receiveReceiptMessage.setMessageID(messageId);
                    receiveReceiptMessage.setTimestamp(timestamp);
                    if (seqNo != null) {
                        receiveReceiptMessage.setmSeqNO(Long.parseLong(seqNo));
                    } else {
                        receiveReceiptMessage.setmSeqNO(Long.parseLong("-1"));
                    }
                    Log.i("MessageListenerManger", "receive message from me ,id:" + messageId + ",timestamp:" + timestamp);
                    MessageManager.addMessageReliability(receiveReceiptMessage);
                    MessageManager.handleAKCloudFavoriteEvent(msgId, seqNo);
                }
            }
            // Messages from this device's own resource on this account stop here, after the
            // reliability step above has run. For chat messages, when sensitive checking or tag
            // marking is enabled, a positive seqNo is forwarded as a MessageSeqEvent. A missing or
            // unparsable seqNo is silently skipped.
            if (AppConfigManager.getInstance().getResource().equals(resource) && UserManager.getInstance().isUserMebyJID(jid)) {
                Log.w("MessageListenerManger", "resource is me,ignore this message:" + resource);
                if ("message.prop.type.chat".equals(msgType) && (AppConfigManager.getInstance().needCheckSensitive() || AppConfigManager.getInstance().needMarkTag())) {
                    try {
                        String sensitiveSeqNo = MessageManager.getStringProperty(receivedMessage, "message.prop.seqNo");
                        String sensitiveMsgId = MessageManager.getStringProperty(receivedMessage, "message.prop.id");
                        long seq = Long.parseLong(sensitiveSeqNo);
                        if (seq > 0) {
                            EventBusUtils.sendEvent(new MessageSeqEvent(sensitiveMsgId, seq));
                        }
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            // Stays null for branches that finish their own work. Only a non-null task is queued
            // at the end.
            RecvTask recvTask;
            // Chat-type messages, the listed content control types, and notifications from
            // workflow or friends-and-rooms jids are all handed to doRecvSingleTxtOrCardMsg, which
            // builds the receive task.
            if ("message.prop.type.chat".equals(msgType) | "card".equals(ctrlMsgType) | "articles".equals(ctrlMsgType) | "ak_call".equals(ctrlMsgType) | "webpage".equals(ctrlMsgType) | "redpocket".equals(ctrlMsgType) | "tips_redpocket".equals(ctrlMsgType) | ("message.prop.type.notification".equals(msgType) && jid.startsWith("notification_workflow")) | ("message.prop.type.notification".equals(msgType) && jid.startsWith("notification_friendsandmucrooms"))) {
                recvTask = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(receivedMessage, jid);
            } else {
                Log.i("MessageListenerManger", "message is control message:" + ctrlMsgType);
                // For a remote destroy, the body is either the raw unique id or a JSON object with
                // a "messageid" field. For example, {"messageid":"m1"} gives "m1". Workflow
                // notification senders always use the raw body. If the JSON fails to parse, the
                // body is used as it is.
                if ("remote_destroy".equals(ctrlMsgType)) {
                    String body = receivedMessage.getBody();
                    Log.i("MessageListenerManger", "REMOTE DESTROY");
                    if (jid.startsWith("notification_workflow")) {
                        body = receivedMessage.getBody();
                    } else {
                        JSONObject bodyJson;
                        try {
                            bodyJson = body.startsWith("{") ? JSON.parseObject(body) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            bodyJson = null;
                        }
                        if (bodyJson != null) {
                            body = bodyJson.getString("messageid");
                        }
                    }
                    IMMessage chatMessage = new ChatMessage();
                    chatMessage.setUniqueId(body);
                    chatMessage.setWith(MessageManager.getJid(receivedMessage, true));
                    chatMessage.setFromHD(MessageManager.getResource(receivedMessage));
                    Log.i("MessageListenerManger", "receive remote destroy command for message unique id,single chat:" + body);
                    // The effectively final copy is needed to capture the id in the lambda. The
                    // deletion itself runs later on the receiver queue.
                    String uniqueId = body;
                    MessageManager.addHandlerIntoRecver(() -> {
                        MessageStanzaListener.this.handleRemoteDestroy(uniqueId);
                    });
                    recvTask = null;
                } else if ("bulk_remote_destroy".equals(ctrlMsgType)) {
                    Log.i("MessageListenerManger", "receive bulk remote destroy command in single chat.");
                    String strJid = UserManager.getStrJid(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser());
                    JSONTokener tokener = new JSONTokener(receivedMessage.getBody());
                    String toJid = MessageManager.getStringProperty(receivedMessage, "message.prop.to");
                    if (toJid == null) {
                        Log.w("MessageListenerManger", "BULK REMOTE DESTROY old version");
                        try {
                            MessageManager.addHandlerIntoRecver(new BulkDestroyRecvTask(((org.json.JSONObject) tokener.nextValue()).getJSONArray("destroy_msgs_id_list_key"), jid, 0, stanzaId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    toJid.equals(strJid);
                    try {
                        MessageManager.addHandlerIntoRecver(new BulkDestroyRecvTask(((org.json.JSONObject) tokener.nextValue()).getJSONArray("destroy_msgs_id_list_key"), jid, 1, stanzaId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if ("jid_remote_destroy".equals(ctrlMsgType)) {
                    String targetJid = receivedMessage.getBody();
                    String fromResource = MessageManager.getResource(receivedMessage);
                    EventBusUtils.sendEvent(new TagTypePair(jid, 1));
                    String timestamp = MessageManager.getStringProperty(receivedMessage, "message.prop.timestamp");
                    String destroyTime = timestamp == null ? "" + DateUtils.str2Long(MessageManager.getStringProperty(receivedMessage, "message.prop.time"), "yyyy-MM-dd HH:mm:ss") : timestamp;
                    User userIncontacters = UserManager.getInstance().getUserIncontacters(targetJid);
                    if (userIncontacters != null) {
                        NoticeManager.getInstance().clearIMMessageNotify(userIncontacters.getName());
                    }
                    NoticeManager.getInstance().delNoticeByWith(targetJid);
                    Log.i("MessageListenerManger", "receive jid remote destroy command  ,jid:" + targetJid);
                    MessageManager.addHandlerIntoRecver(new JidRemoteDestroyTask(targetJid, fromResource, destroyTime));
                    return;
                } else if ("screenshot".equals(ctrlMsgType)) {
                    MessageConsumer messageConsumer = (screenshotMessage) -> {
                        saveScreenshotMessage(jid, screenshotMessage);
                    };
                    recvTask = new ScreenshotRecvTask(receivedMessage, messageConsumer);
                } else if ("destroy_receipts".equals(ctrlMsgType)) {
                    String uniqueId = MessageManager.getStringProperty(receivedMessage, "message.prop.id");
                    String chatProp = MessageManager.getStringProperty(receivedMessage, "message.prop.type.chat");
                    if (chatProp != null && !"".equals(chatProp)) {
                        return;
                    }
                    Log.i("MessageListenerManger", "receive message burn receipts command for message unique id:" + uniqueId);
                    MessageManager.addHandlerIntoRecver(() -> {
                        MessageStanzaListener.handlePeerDestroyed(uniqueId);
                    });
                    return;
                } else if ("remote_destroy_receipts".equals(ctrlMsgType)) {
                    // Here the body itself is the unique id, trimmed of surrounding whitespace.
                    String uniqueId = receivedMessage.getBody().trim();
                    Log.i("MessageListenerManger", "receive message remote destroy receipts command for message unique id:" + uniqueId);
                    MessageManager.addHandlerIntoRecver(() -> {
                        MessageStanzaListener.handleRemoteDestroyReceipt(uniqueId);
                    });
                    return;
                } else if ("bulk_remote_destroy_receipts".equals(ctrlMsgType)) {
                    Log.i("MessageListenerManger", "receive bulk remote destroy receipt in single chat.");
                    JSONTokener tokener = new JSONTokener(receivedMessage.getBody());
                    try {
                        MessageManager.addHandlerIntoSender(new BulkDestroyReceiptTask(((org.json.JSONObject) tokener.nextValue()).getJSONArray("destroy_msgs_id_list_key"), jid));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                } else if ("room_remote_destroy_receipts".equals(ctrlMsgType)) {
                    Log.i("MessageListenerManger", "receive room remote destroy receipt");
                    try {
                        String mucRoom = ((org.json.JSONObject) new JSONTokener(receivedMessage.getBody()).nextValue()).getString("mucroom");
                        String timestamp = MessageManager.getStringProperty(receivedMessage, "message.prop.timestamp");
                        if (timestamp == null) {
                            timestamp = "" + DateUtils.str2Long(MessageManager.getStringProperty(receivedMessage, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                        }
                        MessageManager.addHandlerIntoSender(new MucDestroyReceiptTask(mucRoom, timestamp));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                } else if ("jid_destroy_all_receipts".equals(ctrlMsgType)) {
                    // The whole message is passed along, so reading its body and timestamps
                    // happens later on the sender queue.
                    Log.i("MessageListenerManger", "receive jid all destroy");
                    MessageManager.addHandlerIntoSender(() -> {
                        MessageStanzaListener.handleDestroyAllReceipts(receivedMessage);
                    });
                    return;
                } else if ("read_receipts".equals(ctrlMsgType)) {
                    // The untrimmed body is the unique id. The same non-empty chat-property filter
                    // as for destroy receipts applies.
                    String uniqueId = receivedMessage.getBody();
                    String chatProp = MessageManager.getStringProperty(receivedMessage, "message.prop.type.chat");
                    if (chatProp != null && !"".equals(chatProp)) {
                        return;
                    }
                    Log.i("MessageListenerManger", "receive message read receipts command for message unique id:" + uniqueId);
                    MessageManager.addHandlerIntoRecver(() -> {
                        MessageStanzaListener.handleReadReceipt(uniqueId);
                    });
                    return;
                } else if ("feedback_read_receipts".equals(ctrlMsgType)) {
                    // The body is JSON with numeric "start_seq" and "end_seq" fields. The full
                    // from address, resource included, identifies the conversation for the range
                    // lookup.
                    String body = receivedMessage.getBody();
                    String from = receivedMessage.getFrom().toString();
                    JSONObject seqRange = JSON.parseObject(body);
                    try {
                        Long startSeq = Long.valueOf(((Number) seqRange.get("start_seq")).longValue());
                        Long endSeq = Long.valueOf(((Number) seqRange.get("end_seq")).longValue());
                        Log.i("MessageListenerManger", "receive message read receipts command for message unique id:" + startSeq + "-" + endSeq);
                        MessageManager.addHandlerIntoRecver(() -> {
                            MessageStanzaListener.handleReadReceiptRange(startSeq, endSeq, from);
                        });
                        return;
                    } catch (Exception e) {
                        GardeRexUtils.logException(e);
                        return;
                    }
                } else if ("recv_receipts".equals(ctrlMsgType)) {
                    String uniqueId = receivedMessage.getBody();
                    // fromHD is empty when the sender jid contains "customerservice" or has no "/"
                    // resource part. Otherwise it is the whole jid, so "u2@host/phone" is kept
                    // while "u2@host" gives "".
                    String fromHD = (MessageManager.getJid(receivedMessage, true).contains("customerservice") || !MessageManager.getJid(receivedMessage, true).contains("/")) ? "" : MessageManager.getJid(receivedMessage, true);
                    String recvReceiptsType = MessageManager.getStringProperty(receivedMessage, "message.prop.ctrl.recvreceiptstype");
                    Log.i("MessageListenerManger", "receive message receive receipts command for message unique id:" + uniqueId + "&&:" + fromHD + ",recvreceiptstype:" + recvReceiptsType);
                    MessageManager.addHandlerIntoRecver(() -> {
                        MessageStanzaListener.this.handleRecvReceipt(uniqueId, recvReceiptsType, fromHD, receivedMessage);
                    });
                    return;
                } else if (CtrlMessage.isAttachmentMsg(ctrlMsgType)) {
                    // The attachment task needs the manager's context. When it finishes, it stores
                    // and dispatches the attachment message through saveAndDispatchRecvMessage.
                    recvTask = new AttachmentRecvTask(outer.context, receivedMessage, (attachmentMessage) -> {
                        saveAndDispatchRecvMessage(jid, receivedMessage, attachmentMessage);
                    });
                } else if ("card".equals(ctrlMsgType)) {
                    recvTask = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(receivedMessage, jid);
                } else if ("remote_server_connection_status".equals(ctrlMsgType)) {
                    // Server status is updated only when the JSON body has both "server_id" and
                    // "status". Otherwise the body is just logged.
                    String body = receivedMessage.getBody();
                    Log.i("MessageListenerManger", "server status changed:" + body);
                    JSONObject statusJson = JSON.parseObject(body);
                    if (statusJson.containsKey("server_id") && statusJson.containsKey("status")) {
                        AppConfigManager.getInstance().updateServerStatus(statusJson.getString("server_id"), statusJson.getString("status"));
                    } else {
                        Log.w("MessageListenerManger", "illegal body ignore:" + body);
                    }
                    recvTask = null;
                } else if ("remote_server_unavailable".equals(ctrlMsgType)) {
                    recvTask = null;
                } else {
                    // An unrecognised message is still processed, through wrapMessageForQ2, if it
                    // has a non-empty seqNo. Without one it is dropped.
                    Log.d("MessageListenerManger", "unknown message: " + receivedMessage.toXML());
                    if (!TextUtils.isEmpty(MessageManager.getStringProperty(receivedMessage, "message.prop.seqNo"))) {
                        recvTask = MessageListenerManger.wrapMessageForQ2(receivedMessage);
                    } else {
                        recvTask = null;
                    }
                }
            }
            // This is the single place where tasks built by the branches above are queued.
            if (recvTask != null) {
                MessageManager.addHandlerIntoRecver(recvTask);
            }
        }
        Log.i("MessageListenerManger", "chat message listener out");
    }

    /**
     * Runs on the receiver queue. The broadcast is sent first and carries the stored message,
     * which is null if the id is unknown. For a file message, a running download is stopped;
     * otherwise the local file under the user file path is deleted.
     */
    private void handleRemoteDestroy(String uniqueId) {
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        Intent intent = new Intent(BroadcastActions.ACTION_REMOTE_DESTROY);
        intent.putExtra("message.prop.type.chat", oneMessageByUniqueId);
        this.outer.context.sendBroadcast(intent);
        if (oneMessageByUniqueId != null && "file".equals(oneMessageByUniqueId.getType())) {
            if (DownloadFileManager.getInstance().isDownloading(uniqueId)) {
                Log.i("MessageListenerManger", "stopDownloadingFile");
                DownloadFileManager.getInstance().stopDownloadingFile(uniqueId);
            } else {
                Log.i("MessageListenerManger", "deleteFile");
                FileUtil.deleteFile(FileUtil.getUserFilePath() + oneMessageByUniqueId.getAttachment().getFilename());
            }
        }
        // The delete uses the trimmed id, while the lookup above used the id as received.
        int delMessageByUniqueId = MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
        Log.i("MessageListenerManger", "delMessageByUniqueId ret:" + delMessageByUniqueId);
        // The session unread count is reduced and events are posted only when exactly one row was
        // deleted. Any other count is just logged.
        if (delMessageByUniqueId == 1) {
            SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(oneMessageByUniqueId.getWith(), oneMessageByUniqueId.getTimestamp(), uniqueId);
            EventBusUtils.sendEvent(new CipherDeleteEvent(oneMessageByUniqueId, true));
            EventBusUtils.sendEvent(new MessageEvent(oneMessageByUniqueId));
            return;
        }
        Log.i("MessageListenerManger", "new version remote destroy::not really");
    }

    /**
     * Saves a screenshot notice only if no message with the same unique id exists yet, so a
     * repeated delivery is not stored twice. The returned row id becomes the message id. It is
     * taken from the unstable store when the chat type is "unstable" and from the main store
     * otherwise.
     */
    private static void saveScreenshotMessage(String jid, ChatMessage chatMessage) {
        if (MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId()) == 0) {
            chatMessage.setId(Long.toString("unstable".equals(chatMessage.getChatType()) ? UnstableChatManager.getIntance().saveUnstableMessage(chatMessage) : MessageManager.getInstance().saveIMMessage(chatMessage)));
            GardeRexUtils.dispatchSingleMsg(jid, "unstable".equals(chatMessage.getChatType()), false);
            EventBusUtils.sendEvent(new CipherDeleteEvent(chatMessage, true, false));
        }
    }

    /**
     * The status is set to "peer_destroyed" before the lookup. The delete event is therefore
     * posted with the message as read before its row is deleted. An unknown id stops after the
     * status update.
     */
    private static void handlePeerDestroyed(String uniqueId) {
        MessageManager.getInstance().updateReadStatusByUniqueId(uniqueId, "peer_destroyed");
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (oneMessageByUniqueId == null) {
            return;
        }
        EventBus.getDefault().post(new CipherDeleteEvent(oneMessageByUniqueId, false, false));
        MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
        SessionManager.getInstance().changeSessionWhenDelete(oneMessageByUniqueId.getWith(), uniqueId);
        EventBusUtils.sendEvent(new MessageEvent(oneMessageByUniqueId));
    }

    /**
     * Deletes the message named in a remote-destroy receipt, updates its session and posts a
     * MessageEvent. If the id is not stored, nothing happens.
     */
    private static void handleRemoteDestroyReceipt(String uniqueId) {
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (oneMessageByUniqueId == null) {
            return;
        }
        MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
        SessionManager.getInstance().changeSessionWhenDelete(oneMessageByUniqueId.getWith(), uniqueId);
        EventBusUtils.sendEvent(new MessageEvent(oneMessageByUniqueId));
    }

    /**
     * Runs on the sender queue. The trimmed body names the conversation, and the timestamp falls
     * back to the formatted time property. A timestamp that will not parse as a long gives
     * destroyTime -1. Any exception, including a missing body, is printed and the final event is
     * skipped.
     */
    private static void handleDestroyAllReceipts(Message message) {
        long destroyTime;
        String latestSeq;
        try {
            String with = message.getBody().trim();
            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
            if (timestamp == null) {
                timestamp = "" + DateUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
            }
            try {
                destroyTime = Long.parseLong(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
                destroyTime = -1;
            }
            String jid = UserManager.getInstance().getUserMe().getJID();
            // The read-status update runs whether or not a local session exists. Only the session
            // follow-up depends on it.
            AKSessionBean session = SessionManager.getInstance().getAKSession(with);
            if (session == null) {
                Log.i("MessageListenerManger", "session is not exit");
                MessageManager.getInstance().updateReadStatusByUser(with, jid, "remote_destory_status", timestamp);
            } else {
                ChatMessage latestMessageInSession = MessageManager.getInstance().getLatestMessageInSession(with);
                MessageManager.getInstance().updateReadStatusByUser(with, jid, "remote_destory_status", timestamp);
                // The unread count is reduced locally only when the newest local message matches
                // the session's last sequence number or is a call. In any other case, including no
                // local message, the session is pulled from the server instead.
                if (latestMessageInSession != null && (latestMessageInSession.getmSeqNO() == session.getLastMessageSeqNo() || "call".equals(latestMessageInSession.getType()))) {
                    SessionManager.getInstance().updateSessionUnreadCountReduce(with, 0, true);
                } else {
                    StringBuilder logLine = new StringBuilder().append("last seq:");
                    if (latestMessageInSession != null) {
                        latestSeq = "" + latestMessageInSession.getmSeqNO();
                    } else {
                        latestSeq = "latest is null";
                    }
                    Log.i("MessageListenerManger", logLine.append(latestSeq).append(" session seq:").append(session.getLastMessageSeqNo()).toString());
                    SessionManager.getInstance().pullOneSessionFromServerByWith(with);
                }
            }
            EventBusUtils.sendEvent(new UserTimestampEvent(AppConfigManager.getInstance().getUsername(), destroyTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message found in the main store is marked "peer_read" both in the database and on the
     * loaded copy. A message not found there is tried in the unstable chat store. If neither store
     * has it, no event is sent.
     */
    private static void handleReadReceipt(String uniqueId) {
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (oneMessageByUniqueId != null) {
            String jidByName = StringUtils.getJidByName(AppConfigManager.getInstance().getUsername());
            // The update is skipped only when both "with" and "from" equal this account's own jid,
            // meaning a message sent to itself.
            if (!jidByName.equals(oneMessageByUniqueId.getWith()) || !jidByName.equals(oneMessageByUniqueId.getFrom())) {
                MessageManager.getInstance().updateReadStatusByUniqueId(uniqueId, "peer_read");
                oneMessageByUniqueId.setReadStatus("peer_read");
                oneMessageByUniqueId.setStatus("success");
            } else {
                Log.w("MessageListenerManger", "akey cloud msg do not need update read status");
                return;
            }
        } else {
            oneMessageByUniqueId = UnstableChatManager.getIntance().updateReadStatusByUniqueID(uniqueId, "peer_read");
            if (oneMessageByUniqueId == null) {
                return;
            }
        }
        EventBusUtils.sendEvent(new CipherDeleteEvent(oneMessageByUniqueId, false, false));
    }

    /**
     * The range is inclusive, and a start greater than the end does nothing. For example, 5 to 7
     * looks up seq 5, 6 and 7, which is one database lookup per number, and sends one event for
     * each message found.
     */
    private static void handleReadReceiptRange(Long startSeq, Long endSeq, String with) {
        if (startSeq.longValue() <= endSeq.longValue()) {
            for (long longValue = startSeq.longValue(); longValue <= endSeq.longValue(); longValue++) {
                ChatMessage oneMsgByWithAndSeqNo = MessageManager.getInstance().getOneMsgByWithAndSeqNo(with, longValue);
                if (oneMsgByWithAndSeqNo != null) {
                    MessageManager.getInstance().updateReadStatusByUniqueId(oneMsgByWithAndSeqNo.getUniqueId(), "peer_read");
                    oneMsgByWithAndSeqNo.setReadStatus("peer_read");
                    oneMsgByWithAndSeqNo.setStatus("success");
                    EventBusUtils.sendEvent(new CipherDeleteEvent(oneMsgByWithAndSeqNo, false, false));
                }
            }
        }
    }

    /**
     * Runs on the receiver queue. A message this client received (dir "recv_message") is never
     * updated by a receive receipt. Messages to itself are skipped as in handleReadReceipt.
     */
    private void handleRecvReceipt(String uniqueId, String recvReceiptsType, String fromHD, Message message) {
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (oneMessageByUniqueId != null) {
            if ("recv_message".equals(oneMessageByUniqueId.getDir())) {
                Log.w("MessageListenerManger", "i'm receive part don't update");
                return;
            }
            String jidByName = StringUtils.getJidByName(AppConfigManager.getInstance().getUsername());
            if (!jidByName.equals(oneMessageByUniqueId.getWith()) || !jidByName.equals(oneMessageByUniqueId.getFrom())) {
                // Only an "online" receipt closes the send checkpoint keyed by
                // "CHECKPOINT_MESSAGE_SEND2" plus the unique id. If no open action exists under
                // that key, an error is logged.
                if ("online".equals(recvReceiptsType)) {
                    AKCCheckPoint.actionPointEnd("CHECKPOINT_MESSAGE_SEND2" + uniqueId, "s3");
                    CheckAction endCheckAction = AKCCheckPoint.endCheckAction("CHECKPOINT_MESSAGE_SEND2" + uniqueId);
                    if (endCheckAction != null) {
                        String type = oneMessageByUniqueId.getType();
                        String chatType = oneMessageByUniqueId.getChatType();
                        String userNameByJid = UserManager.getInstance().getUserNameByJid(oneMessageByUniqueId.getWith());
                        AKCCheckPoint.aliyunLog(endCheckAction.info(new MessageDeliveredLogFields(this, userNameByJid, uniqueId, type, chatType)), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MSGSEND.getValue());
                    } else {
                        Log.e("MessageListenerManger", "action:" + uniqueId + ",is null");
                    }
                }
                // The fromHD stored here is the value computed in processStanza: either empty or
                // the sender's full jid.
                MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(uniqueId, "success", "peer_received", fromHD);
                oneMessageByUniqueId.setReadStatus("peer_received");
                oneMessageByUniqueId.setStatus("success");
            } else {
                Log.w("MessageListenerManger", "akey cloud msg do not need update read status");
                return;
            }
        } else {
            // Messages found only in the unstable chat store get their privacy flag set when the
            // receipt says its chat type is "unstable". The time of the receipt is also recorded
            // under the unique id.
            oneMessageByUniqueId = UnstableChatManager.getIntance().updateReadStatusByUniqueID(uniqueId, "peer_received");
            if (oneMessageByUniqueId == null) {
                return;
            }
            if ("unstable".equals(MessageManager.getStringProperty(message, "message.prop.chattype"))) {
                oneMessageByUniqueId.setpPrivacy(true);
            }
            UnstableChatManager.getIntance().getRecvTimes().put(uniqueId, DateUtils.getCurDateLong());
        }
        EventBusUtils.sendEvent(new CipherDeleteEvent(oneMessageByUniqueId, false, false));
    }

    /**
     * Stores a received attachment message according to its chat type, then dispatches it and
     * posts a CipherDeleteEvent. Early returns skip all three steps.
     */
    private static void saveAndDispatchRecvMessage(String jid, Message message, ChatMessage chatMessage) {
        long rowId;
        String chatType = chatMessage.getChatType();
        if ("single".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType) || "feedback".equals(chatType)) {
            // A single, channel, bot or feedback message is dropped only when an unstable chat
            // with this jid is active and its last active time is non-zero. If that time is still
            // zero, the message is saved normally.
            if (!UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                rowId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
                Log.i("MessageListenerManger", "message is single RECEIVE::" + chatMessage.getId());
            } else if (UnstableChatManager.getIntance().getmLastActiveMsgTime() != 0) {
                Log.w("MessageListenerManger", "a single message coming to a unstable chat with same from and to::" + message.getStanzaId() + "time::" + UnstableChatManager.getIntance().getmLastActiveMsgTime());
                return;
            } else {
                rowId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
                Log.i("MessageListenerManger", "message is single RECEIVE when unstable have not been accepted::" + chatMessage.getId());
            }
        } else if ("unstable".equals(chatMessage.getChatType())) {
            String sessionId = MessageManager.getStringProperty(message, "message.prop.unstable.sessionid");
            String activeChatId = UnstableChatManager.getIntance().getmActiveUnstableChatID();
            // A message whose session id does not match the active unstable chat is saved only
            // when it has no session id and an unstable chat with this jid exists. Saving it
            // resets the heartbeat count and sets the last active time to now.
            if (activeChatId == null || sessionId == null || !activeChatId.equals(sessionId)) {
                if (sessionId != null || !UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                    Log.w("MessageListenerManger", "coming message is not for current session::" + message.getStanzaId());
                    return;
                }
                rowId = UnstableChatManager.getIntance().saveUnstableMessage(chatMessage);
                UnstableChatManager.getIntance().setRecvHeartCount(0);
                UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
            } else {
                rowId = UnstableChatManager.getIntance().saveUnstableMessage(chatMessage);
            }
        } else {
            // Other chat types are not stored. They keep id "-1" but are still dispatched as
            // single messages below.
            rowId = -1;
        }
        chatMessage.setId("" + rowId);
        if ("channel".equals(chatType)) {
            GardeRexUtils.dispatchChannelMsg(jid, true);
        } else if ("bot".equals(chatType)) {
            GardeRexUtils.dispatchBotMsg(jid, true);
        } else if ("feedback".equals(chatType)) {
            GardeRexUtils.dispatchFeedbackMsg(chatMessage.getWith(), true);
        } else {
            GardeRexUtils.dispatchSingleMsg(jid, "unstable".equals(chatMessage.getChatType()), true);
        }
        EventBusUtils.sendEvent(new CipherDeleteEvent(chatMessage, true, false));
        // A receive ack is queued only for messages this client received. It is sent for
        // customer-service conversations, when the privacy receive-and-read switch is on, or for
        // unstable chats.
        if ((chatMessage.getWith().contains("customerservice") || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(chatMessage.getChatType())) && "recv_message".equals(chatMessage.getDir())) {
            MessageManager.addHandlerIntoRecver(new RecvAckTask(chatMessage, Boolean.TRUE));
        }
    }
}
