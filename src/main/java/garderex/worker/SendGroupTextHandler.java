/*
 * Sends one outgoing group text message as an XMPP multi-user-chat stanza. The constructor
 * resolves the target group from the destination JID, and `execute` then finds the group's chat
 * room, waits out an optional forward delay, checks the connection and applies a sensitive-word
 * filter. It builds the stanza with its properties, encrypts the body when a bound key is
 * attached, and enforces the group's speaking restrictions. An optional round-trip decrypt check
 * runs before the send. A successful send is reported as "inprogress" through the callback, while
 * an exception inside the build-and-send block hands the stanza to `MessageReliabilityManager`
 * instead.
 */
package garderex.worker;

import ak.application.AKApplication;
import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.event.MessageDeletedEvent;
import app.event.EncryptCheckFailedEvent;
import app.event.SpeakBannedEvent;
import app.event.ToastEvents;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import callback.SendCallback;

public class SendGroupTextHandler extends BaseSendMsgHandler {
    /**
     * Receives every final status of this send: "inprogress" on success and "error" on the
     * failures that do not fall through to the offline queue.
     */
    private final SendCallback sendCallback2;
    private final ChatMessage chatMessage;
    /**
     * Resolved in `execute` rather than in the constructor, so the room lookup reflects the state
     * at the time the handler actually runs; it stays null when the group is unknown.
     */
    private MultiUserChat muc;
    /**
     * Looked up once in the constructor by first mapping `toJid` to a simple name and then mapping
     * that name to a group; it is null when either lookup finds nothing, which later makes
     * `execute` fail the send as disconnected.
     */
    private Group group;

    /**
     * A null message gives the base class an empty unique id, but `execute` still dereferences
     * `chatMessage`, so callers must pass a real message.
     */
    public SendGroupTextHandler(ChatMessage chatMessage, boolean reTry, SendCallback sendCallback2, String toJid) {
        super(reTry, chatMessage != null ? chatMessage.getUniqueId() : "");
        this.chatMessage = chatMessage;
        this.sendCallback2 = sendCallback2;
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(toJid);
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
    }

    @Override
    public void execute() {
        Log.d("SendGroupTextMsgHandler", "Handler execute");
        if (group != null) {
            String jid = group.getName();
            // The room is looked up by the group's full name, not by the `toJid` argument.
            muc = GroupManager.getInstance().getMUC(jid);
        } else {
            Log.w("SendGroupTextMsgHandler", "group doesn't exist.");
            muc = null;
        }

        boolean result = true;
        AKCAppConfiguration mApp = AKCAppConfiguration.INSTANCE;
        // A positive interval delays each send by that many milliseconds, for example 500 gives a
        // half-second pause. An interrupted sleep is only printed, and the send then continues.
        if (mApp.forwardInterval() > 0) {
            try {
                Thread.sleep(mApp.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        XMPPConnectionManager.Companion companion = XMPPConnectionManager.Companion;
        XMPPConnection connection = companion.getInstance().getConnection();

        // A missing room and a dropped connection are treated alike; both lead to the "error"
        // callback in the final else branch, and the message is not queued offline.
        if (muc == null || connection == null || !connection.isConnected()) {
            Log.w("SendGroupTextMsgHandler", "xmpp is disconnected");
            result = false;
        }

        if (result) {

            // A message that fails the sensitive check is removed locally rather than marked
            // failed. The user gets a toast, the stored message and the session preview are
            // updated, and a deletion event is posted. It returns without calling `sendCallback2`.
            if (AppConfigManager.getInstance().checkSensitive(chatMessage)) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.lng_sensitive_text_fobid_send_info)));
                Log.i("SendGroupTextMsgHandler", "checkSensitive del msg is " + MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId()));
                SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
                EventBusUtils.sendEvent(new MessageDeletedEvent(chatMessage));
                return;
            }

            // Runs only after the room and connection were confirmed above and the sensitive
            // filter passed.
            waitForXmppConnection();

            Message message = new Message();
            // true once the message is fully built and only the send itself failed
            boolean readyToSend = false;
            try {
                boolean isSecurity = true;
                // Any security value other than "plain" selects the encryption path below.
                if (chatMessage.getSecurity().equals("plain")) {
                    isSecurity = false;
                }

                message.setStanzaId(chatMessage.getUniqueId());
                message.setTo(chatMessage.getWith());
                MessageManager.addProperty(message, "message.prop.id", chatMessage.getUniqueId());

                String sTime = chatMessage.getTime();
                // When no formatted time is stored, it is derived from the timestamp string parsed
                // as a long. A non-numeric timestamp throws inside this try and ends in the
                // offline queue.
                if (TextUtils.isEmpty(sTime)) {
                    sTime = DateUtils.getDate(Long.parseLong(chatMessage.getTimestamp()));
                }
                if (chatMessage.isNewTransform()) {
                    MessageManager.addProperty(message, "message.prop.sign.type", "bulk_forward");
                }
                MessageManager.addProperty(message, "message.prop.time", sTime);
                MessageManager.addProperty(message, "message.prop.timestamp", chatMessage.getTimestamp());
                MessageManager.addProperty(message, "message.prop.with", chatMessage.getWith());


                MessageManager.addProperty(message, "message.prop.destroy", chatMessage.getDestroy());
                MessageManager.addProperty(message, "message.prop.attention", chatMessage.getmAttention());

                // The "at" property is always written: the mention list as JSON text, or an empty
                // string when there is none.
                JSON jsonArray = chatMessage.getmBeAtJidsList();
                if (jsonArray != null) {
                    MessageManager.addProperty(message, "message.prop.at", jsonArray.toString());
                } else {
                    MessageManager.addProperty(message, "message.prop.at", "");

                }
                String chat_type;
                chat_type = "group";
                MessageManager.addProperty(message, "message.prop.chattype", chat_type);

                // The connection is fetched again to read the full JID of the logged-in user.
                AbstractXMPPConnection conn = companion.getInstance().getConnection();
                if ((conn != null) && (conn.getUser() != null)) {
                    String user = conn.getUser().toString();
                    // Only the resource part is sent as the source device; for example
                    // "user@host/phone" yields "phone". A JID without "/" adds no property.
                    if (user.contains("/")) {
                        user = user.split("/")[1];
                        MessageManager.addProperty(message, "message.prop.source_device", user);
                    }
                }
                if ("ak_mcu_call".equals(chatMessage.getType())) {
                    MessageManager.addProperty(message, "message.prop.call_type", chatMessage.getCallInfo().getCallType());
                }

                String refUid = null;
                String refSrc = null;
                String refBody = null;
                long refSeq = -1;
                String refMsgType = null;
                byte[] refOriginalMsgHead = null;
                String refOriginalMsgHeadEnc = null;
                // Quote data comes from the attachment. Without one, every ref value stays null
                // and `refSeq` stays -1, so no reference properties are written further down.
                if (chatMessage.getAttachment() != null) {
                    refUid = chatMessage.getAttachment().getRefUid();
                    refSrc = chatMessage.getAttachment().getRefSrc();
                    refBody = chatMessage.getAttachment().getRefBody();
                    refSeq = chatMessage.getAttachment().getRefSeq();
                    refMsgType = chatMessage.getAttachment().getRefMsgType();
                    refOriginalMsgHead = chatMessage.getAttachment().getRefMsgHead();
                }

                // A non-empty result means the user's role forbids this message. It is used twice:
                // passed to the speak-frequency check, and shown as a tip that aborts the send.
                String tipInfo = RoleManager.getInstance().judgeSpeakLimitByRole(chatMessage);


                if (isSecurity) {
                    // Encryption needs a bound key. Without one the message goes out in plain text
                    // and is marked "plain", even though its own security value asked for
                    // encryption.
                    if (AKeyManager.getInstance().getAttachedBindingAKey() != null) {
                        String[] content = AKeyManager.getInstance().encryptGroupText(group,
                                chatMessage.getContent(), refBody, refOriginalMsgHead);
                        // A null result aborts with "error" through the callback, without queuing
                        // the message offline.
                        if (content == null) {
                            chatMessage.setStatus("error");
                            sendCallback2.onSentResult(chatMessage, null);
                            return;
                        }
                        message.setBody(content[0]);
                        // The encrypted result is positional: index 0 is the body, 1 the encrypted
                        // quoted body and 2 the encrypted quoted head. A missing index clears that
                        // value, and a cleared `refBody` suppresses the whole reference block
                        // later on.
                        if (content.length > 1) {
                            refBody = content[1];
                        } else {
                            refBody = null;
                        }

                        if (content.length > 2) {
                            refOriginalMsgHeadEnc = content[2];
                        } else {
                            refOriginalMsgHeadEnc = null;
                        }
                        String originalText = chatMessage.getOriginal_content();
                        int translateStatus = chatMessage.getTranslateStatus();
                        // The original text is encrypted separately only when it exists and the
                        // translate status is 0. An exception or a null result both cancel the
                        // send with "error".
                        if (!TextUtils.isEmpty(originalText) && translateStatus == 0) {
                            String[] original_text = null;
                            // 添加翻译加密
                            try {
                                original_text = AKeyManager.getInstance().encryptGroupText(group,
                                        originalText, null, null);
                            } catch (Exception e) {
                                GardeRexUtils.logException(e);
                            }
                            if (original_text == null) {
                                Log.w("SendGroupTextMsgHandler", "get illegal encrypted data cancel send");
                                chatMessage.setStatus("error");
                                sendCallback2.onSentResult(chatMessage, null);
                                return;
                            }
                            MessageManager.addProperty(message, "message.prop.original_text", original_text[0]);
                        }

                        // These three properties are added only on the encrypted path; the
                        // encryption version is fixed at 1.
                        MessageManager.addProperty(message, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                        MessageManager.addProperty(message, "message.prop.security", chatMessage.getSecurity());
                        MessageManager.addProperty(message, "message.prop.encryptVer", 1L);
                    } else {
                        MessageManager.addProperty(message, "message.prop.security", "plain");
                        message.setBody(chatMessage.getContent());
                        if (TextUtils.isEmpty(refBody)) {
                            refBody = null;
                        }
                    }
                } else {

                    MessageManager.addProperty(message, "message.prop.security", "plain");
                    message.setBody(chatMessage.getContent());
                    if (TextUtils.isEmpty(refBody)) {
                        refBody = null;
                    }
                }

                // All three of uid, source and body must be non-empty, so a reference whose body
                // was cleared above is dropped entirely, including its sequence number and type.
                if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {

                    MessageManager.addProperty(message, "message.prop.ref_uid", refUid);
                    MessageManager.addProperty(message, "message.prop.ref_seq", "" + refSeq);
                    MessageManager.addProperty(message, "message.prop.ref_src", refSrc);
                    MessageManager.addProperty(message, "message.prop.ref_body", refBody);
                    MessageManager.addProperty(message, "message.prop.ref_original_msg_type", refMsgType);
                }

                if (!TextUtils.isEmpty(refOriginalMsgHeadEnc)) {
                    MessageManager.addProperty(message, "message.prop.ref_original_msg_head", refOriginalMsgHeadEnc);
                }

                // Any type other than "text", such as "ak_mcu_call", is sent as a control message
                // carrying its real type in `ctrl.msgtype`.
                if (!"text".equals(chatMessage.getType())) {
                    MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                    MessageManager.addProperty(message, "message.prop.ctrl.msgtype", chatMessage.getType());
                } else {

                    MessageManager.addProperty(message, "message.prop.im.msgtype", chatMessage.getType());
                    MessageManager.addProperty(message, "message.prop.type", "message.prop.type.chat");
                }
                message.setType(Message.Type.groupchat);
                message.setFrom(UserManager.getBareJid(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername())));

                // Each speaking restriction below marks the message "error", posts a tip into the
                // group conversation, and throws. The catch then sets `result` false, so the
                // stanza is still passed to the offline queue with `readyToSend` false.
                if (group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())) {

                    EventBusUtils.sendEvent(new SpeakBannedEvent());

                    chatMessage.setStatus("error");
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message",
                            DateUtils.getRightTime(), ResourceUtils.getString(AKApplication.getResourceForString(), R.string.you_had_ban), true);
                    throw new Exception();
                } else {
                    // Owners and managers skip the owner-only-voice check entirely.
                    if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                        if (group.isOnlyOwnerVoice()) {

                            EventBusUtils.sendEvent(new SpeakBannedEvent());

                            chatMessage.setStatus("error");
                            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                                    group.getName(), "group", "recv_message",
                                    DateUtils.getRightTime(), ResourceUtils.getString(AKApplication.getResourceForString(), R.string.this_group_has_been_muted), true);
                            throw new Exception();
                        } else {
                            Log.i("SendGroupTextMsgHandler", "group is no speak," + group.getName() + "version is " + group.getmVersionCode());
                        }
                    } else {
                        Log.i("SendGroupTextMsgHandler", "user is manager," + group.getName());
                    }
                }

                // An "attention" message is refused when the group forbids the blackboard and the
                // sender is neither owner nor manager. This branch posts no `SpeakBannedEvent`.
                if ("attention".equals(chatMessage.getmAttention()) && (group.isForbiddenBlackBoard() && !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID()))) {
                    chatMessage.setStatus("error");
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message",
                            DateUtils.getRightTime(), StringUtils.getStrByResId(R.string.group_no_black_board), true);
                    throw new Exception();
                }

                // The bean records this send under the group and the year-month form of its time
                // for the rate check that follows.
                GroupSpeakBean bean = new GroupSpeakBean(group.getName(), chatMessage.getUniqueId(), DateUtils.format2ymFormat(sTime));

                if (!AppConfigManager.getInstance().CheckGroupSpeakBeans(bean, true, TextUtils.isEmpty(tipInfo))) {

                    Log.d("lxw", DateUtils.format2ymFormat(sTime) + "send time is " + sTime);

                    String speakLimit = null;
                    String limitTips = null;
                    // The number shown in the limit tip depends on the group's frequency setting:
                    // 1 shows "10", 0 shows the role's own limit, and any other value shows "5".
                    // For setting 0, the first two characters of the formatted tip are cut off
                    // before it is used.
                    if (group.getSpeakFrenquency() == 1) {
                        speakLimit = "10";
                    } else if (group.getSpeakFrenquency() == 0) {
                        speakLimit = RoleManager.getInstance().getUserMeRole().getRole_send_message_limit();
                        String roleLimitTips = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.tips_group_speak_limite, speakLimit);
                        roleLimitTips = roleLimitTips.substring(2);
                        limitTips = roleLimitTips;
                    } else {
                        speakLimit = "5";
                    }

                    String send_limit_tips = limitTips;
                    if (send_limit_tips == null) {
                        send_limit_tips = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.tips_group_speak_limite, speakLimit);
                    }

                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message",
                            DateUtils.getRightTime(), send_limit_tips, true);
                    throw new Exception();
                }

                // The role restriction is applied only after the frequency check, which has
                // already been told whether `tipInfo` was empty.
                if (!TextUtils.isEmpty(tipInfo)) {
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message",
                            DateUtils.getRightTime(), tipInfo, true);
                    throw new Exception();
                }

                boolean checked = true;
                // Round-trip check: the built stanza is parsed back and must give the same
                // content. On a mismatch or a parse error, the event is reported and the send ends
                // with status "error". The report decodes the content as Base64, and content that
                // does not decode is reported as it is.
                if (AKCAppConfiguration.INSTANCE.MesssageEncryptCheck() && group != null) {


                    try {
                        ChatMessage chatMessage1 = MessageManager.parseGroupTextChatMessage(message, true);
                        // A mismatch or a parse exception both clear `checked`; either way the
                        // send ends as "error" through the callback, without the offline queue.
                        if (!chatMessage1.getContent().equals(chatMessage.getContent())) {
                            checked = false;
                        }
                    } catch (Exception e) {
                        checked = false;
                        GardeRexUtils.logException(e);
                    }
                    if (!checked) {
                        String decryptMsg = chatMessage.getContent();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("msg", Base64.decode(decryptMsg, Base64.DEFAULT));
                        } catch (IllegalArgumentException e) {
                            jsonObject.put("msg", decryptMsg);
                        }
                        jsonObject.put("type", "group");
                        AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_CHECK_DECRYPT.getValue(), jsonObject.toJSONString());
                        EventBusUtils.sendEvent(new EncryptCheckFailedEvent(group, true));
                        chatMessage.setStatus("error");
                        sendCallback2.onSentResult(chatMessage, null);
                        return;
                    }
                }

                readyToSend = true;
                // An exception thrown here reaches the catch with `readyToSend` already true,
                // which is how the offline queue can tell a failed transmission from a rejected
                // build.
                muc.sendMessage(message);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                result = false;
            }
            // The status is "inprogress" rather than sent, because the room accepted the stanza
            // but no server confirmation has been processed here.
            if (result) {
                chatMessage.setStatus("inprogress");
                sendCallback2.onSentResult(chatMessage, null);
            } else {
                Log.w("SendGroupTextMsgHandler", "send message failure id is:" + chatMessage.getUniqueId());
                // The early returns above (sensitive delete, encryption failure, check failure)
                // never reach this point; only exceptions inside the try do.
                MessageReliabilityManager.getInstance().addOFFLineMessage(message, readyToSend);
            }
        } else {
            // Reached when the group, the room or the connection was unavailable at the start of
            // `execute`.
            chatMessage.setStatus("error");
            sendCallback2.onSentResult(chatMessage, null);
        }
    }

    @Override
    protected AKeyManager.KeyInfo getKeyInfo() {
        return null;
    }
}
