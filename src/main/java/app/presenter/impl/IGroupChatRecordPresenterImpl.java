package app.presenter.impl;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SignInManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;
import contract.GroupChatCallback;
import garderex.worker.SendGroupAttachmentHandler;
import garderex.worker.SendGroupTextHandler;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Presenter of a group chat: the chat presenter's message list, narrowed to one member's messages
 * or to the members under special attention when asked, plus the group's parts: the hint of an
 * unread message that mentions this account, group notices and the automatic sign-in.
 */
public class IGroupChatRecordPresenterImpl extends ChatPresenterImpl {
    private static final String TAG = "GroupChatRecordPresenter";
    private final GroupChatCallback callback;
    private final Group group;
    /** JID of the only member whose messages are shown, or null for everyone. */
    private String onlyWatchSomebody;
    /** "spec_attn_on" while only the members under special attention are shown. */
    private String specialAttentionSwitch;

    public IGroupChatRecordPresenterImpl(BaseChatActivity view, GroupChatCallback callback,
                                         IBaseActivity activity, Group group) {
        super(view, activity, group.getName(), "group");
        this.callback = callback;
        this.group = group;
    }

    public void setOnlyWatchSomebody(String jid) {
        onlyWatchSomebody = jid;
        displayAllMessageInPool();
    }

    public void setmSpecialAttentionSwitch(String value) {
        specialAttentionSwitch = value;
        displayAllMessageInPool();
    }

    @Override
    protected boolean accept(ChatMessage m) {
        if (!super.accept(m)) {
            return false;
        }
        String from = m.getFrom();
        if (!TextUtils.isEmpty(onlyWatchSomebody)) {
            return sameUser(onlyWatchSomebody, from);
        }
        if ("spec_attn_on".equals(specialAttentionSwitch)) {
            ArrayList<String> members = group.getAttentionMembers();
            if (members == null || from == null) {
                return false;
            }
            for (String name : members) {
                if (sameUser(name, from)) return true;
            }
            return false;
        }
        return true;
    }

    private static boolean sameUser(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.split("@")[0].equals(b.split("@")[0]);
    }

    /**
     * Finds the newest attention message or unread message that mentions this account: the screen shows its hint, or
     * clears the hint when there is none. With refresh the rows are not rebuilt first.
     */
    public void checkAtMessage(boolean refresh) {
        User me = UserManager.getInstance().getUserMe();
        String myName = AppConfigManager.getInstance().getUsername();
        ChatMessage found = null;
        for (ChatMessage m : messagePool.values()) {
            if ("attention".equals(m.getmAttention())) {
                if (found == null || m.getTimestamp().compareTo(found.getTimestamp()) > 0) found = m;
                continue;
            }
            if (!"recv_message".equals(m.getDir()) || !"unread".equals(m.getReadStatus())) continue;
            JSONArray at = m.getmBeAtJidsList();
            if (at == null) continue;
            for (Object o : at) {
                String jid = String.valueOf(o);
                if (sameUser(jid, myName) || (me != null && sameUser(jid, me.getJID())) || "all".equals(jid)) {
                    if (found == null || m.getTimestamp().compareTo(found.getTimestamp()) > 0) found = m;
                }
            }
        }
        if (found != null) {
            callback.generateAtTextView(found);
        } else {
            callback.clearAtMessageHint();
        }
    }

    /** Marks the message with seqNo as a group notice, or takes that mark away. */
    public void modifyAttentionMsg(long seqNo, String with, boolean attention) {
        List<ChatMessage> messages = new ArrayList<>(messagePool.values());
        for (ChatMessage m : messages) {
            if (m.getmSeqNO() == seqNo && with != null && with.equals(m.getWith())) {
                m.setmAttention(attention ? "attention" : "");
                MessageManager.getInstance().updateIMMessage(m);
                justReplaceThisMsg(m);
                callback.updateUIAttentionAfterModifiedIt(indexOf(m.getUniqueId()));
                checkAtMessage(false);
                return;
            }
        }
        Log.w(TAG, "no message of seq " + seqNo);
    }

    /** Signs this account in to the group, once a day, when the group signs in automatically. */
    public void autoSign() {
        String key = "auto_sign_" + group.getName();
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        if (today.equals(AppConfigManager.getInstance().getMMKV().getString(key, ""))) {
            return;
        }
        Observable.fromCallable(() -> SignInManager.getInstance().signIn(group.getName(), true) != null)
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> {
                    if (ok) AppConfigManager.getInstance().getMMKV().putString(key, today);
                }, e -> Log.w(TAG, "auto sign failed:" + e.getMessage()));
    }

    @Override
    protected void dispatch(ChatMessage message, boolean retry) {
        // the attachment of a file, image, audio or video not yet on the server is uploaded first
        boolean upload = !"text".equals(message.getType()) && message.getAttachment() != null
                && TextUtils.isEmpty(message.getAttachment().getKey());
        MessageManager.addHandlerIntoSender(upload ? new SendGroupAttachmentHandler(message, retry, this, with)
                : new SendGroupTextHandler(message, retry, this, with));
    }
}
