package app.presenter.impl;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import app.event.BatchSignEvent;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import broadcast.BroadcastSender;
import callback.SendCallback;

/**
 * Sends what the broadcast screen composes to each of its receivers (users or groups), each in its
 * own chat, and keeps one record of it among the broadcast messages. Of every broadcast the first
 * copy goes out alone; a BatchSignEvent under the record's id tells the screen it ended, and the
 * screen's answer (remindFirstMsgFinished) sends the other copies.
 */
public class BroadcastChatPresenter implements BroadcastSender {
    private static final String TAG = "BroadcastChatPresenter";

    /** Makes the copy of a broadcast message for one receiver. */
    private interface MessageMaker {
        ChatMessage make(String with, String chatType);
    }

    private final SendCallback sendCallback;
    private final IBaseActivity host;
    private final ArrayList<String> targets;
    private String burnMode = "never_burn";
    /** The copies still to send, by the id of their broadcast's record. */
    private final Map<String, List<ChatMessage>> waiting = new ConcurrentHashMap<>();

    public BroadcastChatPresenter(SendCallback sendCallback, IBaseActivity host, ArrayList<String> targets) {
        this.sendCallback = sendCallback;
        this.host = host;
        this.targets = targets == null ? new ArrayList<>() : targets;
    }

    @Override
    public String getCurrentBurnMode() {
        return burnMode;
    }

    @Override
    public void handleBurnSwitch(String burnMode) {
        this.burnMode = TextUtils.isEmpty(burnMode) ? "never_burn" : burnMode;
    }

    /** content is sent; transform, when there is one, is the text as typed before its translation. */
    @Override
    public void broadcastText(String content, String transform) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        broadcast((with, chatType) -> {
            ChatMessage m = MessageManager.generateOutgoingMessage("text", with, chatType);
            m.setContent(content);
            if (!TextUtils.isEmpty(transform)) {
                m.setOriginal_content(transform);
            }
            return m;
        });
    }

    /** Sends the card of the user or group named card; center says which it is ("single" or "group"). */
    @Override
    public void broadcastCard(String card, String center) {
        if (TextUtils.isEmpty(card)) {
            return;
        }
        ChatMessageBuilder b = MessageManager.generateDefaultCardMessageBuilder(card, null);
        if ("group".equals(center)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(card));
            b.setCardType("group");
            if (group != null) {
                b.setCardNickname(group.getNickName());
                b.setCardAKeyID(group.getAkeyId());
                b.setCardAvatarUrl(group.getAvatarUrl());
            }
        } else {
            User user = UserManager.getInstance().getUserInfoByName(card, false, false);
            b.setCardType("single");
            if (user != null) {
                b.setCardNickname(user.getDisplayNickName());
                b.setCardAKeyID(user.getAkeyId());
                b.setCardAvatarUrl(user.getHeadImgThumb());
            }
        }
        broadcast((with, chatType) -> {
            b.setWith(with);
            ChatMessage m = MessageManager.generateOneCardMessage(b);
            m.setWith(with);
            m.setChatType(chatType);
            return m;
        });
    }

    /** Each image is a broadcast of its own; async builds the copies on the sending thread rather than here. */
    @Override
    public void broadcastImage(ArrayList<String> paths, String noshotEffect, int originTextLen, boolean async) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            MessageMaker maker = (with, chatType) -> {
                ChatMessage m = MessageManager.generateOneImageMessage(path, with, chatType, null, null,
                        "antiShot".equals(burnMode) ? 1 : 0, null, null, null);
                m.getAttachment().setNoshotEffect(noshotEffect);
                m.getAttachment().setOriginTextLen(originTextLen);
                m.getAttachment().setOriginUri(path);
                return m;
            };
            if (async) {
                MessageManager.addHandlerIntoSender(() -> broadcast(maker));
            } else {
                broadcast(maker);
            }
        }
    }

    /**
     * In the anti-screenshot mode a single image is first shown in its preview (which hands it back
     * to broadcastImage); otherwise the images are sent as they are.
     */
    @Override
    public void handleImage(ArrayList<String> files, String noshotEffect, boolean async) {
        if (files == null || files.isEmpty()) {
            return;
        }
        if ("antiShot".equals(burnMode) && files.size() == 1 && !async) {
            ChatMessage m = MessageManager.generateOneImageMessage(files.get(0), "broadcast", "broadcast", null,
                    "burn_after_read", 1, null, null, null);
            m.getAttachment().setOriginUri(files.get(0));
            m.getAttachment().setNoshotEffect(noshotEffect);
            sendCallback.intentToNoShotPreview(m);
            return;
        }
        broadcastImage(files, noshotEffect, 0, async);
    }

    @Override
    public void broadcastAudio(String path, int duration) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        broadcast((with, chatType) -> {
            ChatMessage m = MessageManager.generateOutgoingMessage("audio", with, chatType);
            Attachment a = new Attachment();
            a.setSrcUri(path);
            a.setFilename(new File(path).getName());
            a.setSize(Long.toString(new File(path).length()));
            a.setAudioLength(duration);
            m.setAttachment(a);
            return m;
        });
    }

    @Override
    public void broadcastFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        broadcast((with, chatType) -> {
            ChatMessageBuilder b = MessageManager.generateDefaultFileMessageBuilder(filePath, false);
            b.setWith(with);
            ChatMessage m = MessageManager.generateOneFileMessage(b);
            m.setWith(with);
            m.setChatType(chatType);
            return m;
        });
    }

    /**
     * Each video (with the thumbnail at the same index) is a broadcast of its own. An order of 0 or
     * more starts at that index and keeps the list's order; -1 sends them all as picked.
     */
    @Override
    public void broadcastVideo(ArrayList<String> videoPaths, ArrayList<String> thumbPaths, int order) {
        if (videoPaths == null) {
            return;
        }
        for (int i = Math.max(order, 0); i < videoPaths.size(); i++) {
            String video = videoPaths.get(i);
            String thumb = thumbPaths != null && i < thumbPaths.size() ? thumbPaths.get(i) : null;
            broadcast((with, chatType) -> {
                ChatMessage m = MessageManager.generateOutgoingMessage("video", with, chatType);
                Attachment a = new Attachment();
                File f = new File(video);
                a.setSrcUri(f.getAbsolutePath());
                a.setFilename(f.getName());
                a.setSize(Long.toString(f.length()));
                if (!TextUtils.isEmpty(thumb)) {
                    a.setThumbUri(thumb);
                }
                m.setAttachment(a);
                return m;
            });
        }
    }

    /** The first copy of the broadcast (by its record's id) ended: the other copies go out. */
    @Override
    public void remindFirstMsgFinished(String sign) {
        List<ChatMessage> rest = sign == null ? null : waiting.remove(sign);
        if (rest == null) {
            return;
        }
        MessageManager.addHandlerIntoSender(() -> {
            boolean allSent = true;
            for (ChatMessage m : rest) {
                if (!MessageManager.getInstance().storeAndSend(m)) {
                    Log.w(TAG, "broadcast copy to " + m.getWith() + " not sent");
                    allSent = false;
                }
            }
            if (allSent) {
                sentAll();
            }
        });
    }

    /** Stores the record of the broadcast and sends its first copy; the others wait for remindFirstMsgFinished. */
    private void broadcast(MessageMaker maker) {
        if (targets.isEmpty()) {
            Log.w(TAG, "broadcast without receivers");
            return;
        }
        ChatMessage record = maker.make("broadcast", "broadcast");
        record.setSessionId(TextUtils.join(",", targets));
        record.setStatus("success");
        applyBurnMode(record);
        MessageManager.getInstance().saveIMMessageWithoutSession(record);

        List<ChatMessage> copies = new ArrayList<>();
        for (String target : targets) {
            Group group = GroupManager.getInstance().groupExists(target) ? GroupManager.getInstance()
                    .getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(target)) : null;
            String with = group != null ? group.getName()
                    : (target.contains("@") ? target : GardeRexUtils.jidOfName(target));
            ChatMessage copy = maker.make(with, group != null ? "group" : "single");
            applyBurnMode(copy);
            copies.add(copy);
        }
        String sign = record.getUniqueId();
        ChatMessage first = copies.remove(0);
        waiting.put(sign, copies);
        MessageManager.addHandlerIntoSender(() -> {
            boolean sent = uploadAttachment(first, copies) && MessageManager.getInstance().storeAndSend(first);
            if (copies.isEmpty()) {
                waiting.remove(sign);
                sentAll();
            }
            EventBusUtils.sendEvent(new BatchSignEvent(sign,
                    sent ? null : new IllegalStateException("broadcast to " + first.getWith() + " not sent")));
        });
    }

    private void applyBurnMode(ChatMessage m) {
        m.setDestroy("antiShot".equals(burnMode) ? "burn_after_read" : burnMode);
    }

    /** Every copy of one broadcast went out: the screen is told on its thread. */
    private void sentAll() {
        Activity activity = host == null ? null : host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(sendCallback::refreshUIAfterSendSuccess);
        } else {
            sendCallback.refreshUIAfterSendSuccess();
        }
    }

    /**
     * A file still only on this phone goes to the file store once, before the first copy is sent;
     * every copy then carries its key. False when the upload fails.
     */
    private static boolean uploadAttachment(ChatMessage first, List<ChatMessage> copies) {
        Attachment a = first.getAttachment();
        if (a == null || !TextUtils.isEmpty(a.getKey()) || TextUtils.isEmpty(a.getSrcUri()) || !new File(a.getSrcUri()).isFile()) {
            return true;
        }
        try {
            ak.im.module.AllUploadInfo info = new ak.im.module.AllUploadInfo();
            info.uploadFile = new File(a.getSrcUri());
            info.uploadFileLen = info.uploadFile.length();
            info.absolutePath = a.getSrcUri();
            info.with = first.getWith();
            String key = ak.im.utils.FileUtil.uploadFile("broadcast", info, -1, false, false,
                    new java.util.HashMap(), null, null).blockingFirst().getmName();
            a.setKey(key);
            for (ChatMessage c : copies) {
                if (c.getAttachment() != null) c.getAttachment().setKey(key);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "upload for the broadcast failed:" + e.getMessage());
            return false;
        }
    }
}
