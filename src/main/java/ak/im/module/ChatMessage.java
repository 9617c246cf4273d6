package ak.im.module;

/**
 * A message of a chat.
 */
public class ChatMessage extends IMMessage {
    private com.alibaba.fastjson.JSONArray mBeAtJidsList;
    private String replyInfo;
    private NotificationBean notificationBean;
    private long mSeqNO = -1;
    private boolean pPrivacy;
    private String sessionId;
    private String msgStorage;
    private boolean hidden;
    /** The approval notice this message carries (read from its JSON content); null for others. */
    private transient IMMessage.ApprovalNoticeInfo<Object> approvalNoticeInfo;

    public IMMessage.ApprovalNoticeInfo<Object> getApprovalNoticeInfo() {
        if (approvalNoticeInfo == null) {
            String content = getContent();
            if (content != null && content.trim().startsWith("{")) {
                try {
                    approvalNoticeInfo = new com.google.gson.Gson().fromJson(content,
                            new com.google.gson.reflect.TypeToken<IMMessage.ApprovalNoticeInfo<Object>>() {
                            }.getType());
                } catch (Exception e) {
                    approvalNoticeInfo = null;
                }
            }
        }
        return approvalNoticeInfo;
    }

    /** An image sent as a file (with its thumbnail) rather than as a picture. */
    private boolean imageFile;

    public boolean isImageFile() {
        return imageFile;
    }

    public void setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
    }

    public long getmSeqNO() {
        return mSeqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.mSeqNO = mSeqNO;
    }

    public boolean ispPrivacy() {
        return pPrivacy;
    }

    public void setpPrivacy(boolean pPrivacy) {
        this.pPrivacy = pPrivacy;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMsgStorage() {
        return msgStorage;
    }

    public void setMsgStorage(String msgStorage) {
        this.msgStorage = msgStorage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public com.alibaba.fastjson.JSONArray getmBeAtJidsList() {
        return mBeAtJidsList;
    }

    public void setmBeAtJidsList(com.alibaba.fastjson.JSONArray mBeAtJidsList) {
        this.mBeAtJidsList = mBeAtJidsList;
    }

    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public void setNotificationBean(NotificationBean notificationBean) {
        this.notificationBean = notificationBean;
    }

    // ---- the encryption version, the kinds this app shows, and the parts of article and web page bodies
    private long encryptVer;

    /** The types of message this app can show. */
    private static final java.util.Set<String> SUPPORTED_TYPES = new java.util.HashSet<>(java.util.Arrays.asList(
            "text", "image", "audio", "video", "file", "short_video", "emoticon", "card", "articles", "webpage",
            "tips", "screenshot", "call", "voice_call", "video_call", "ak_call", "ak_mcu_call", "vote", "review",
            "redpocket", "tips_redpocket", "notice", "sign", "merge_forward"));

    public long getEncryptVer() {
        return encryptVer;
    }

    /** The version of the encryption of the body (1 for the current one). */
    public void setEncryptVer(long encryptVer) {
        this.encryptVer = encryptVer;
    }

    /** Whether the message is of a type this app can show. */
    public boolean isSupportedMessage() {
        return getType() != null && SUPPORTED_TYPES.contains(getType());
    }

    /** The title of an article message ({"title", "img"} body), or "". */
    public String getArticleTitle() {
        return bodyField("title");
    }

    /** The image key of an article message, or "". */
    public String getArticleImg() {
        return bodyField("img");
    }

    /**
     * The page a web page message shares: its body is either {"title", "web_logo_url"} or the
     * Base64 of the AKWebShare message.
     */
    public com.asim.protobuf.Garderex.AKWebShare getShareInfo() {
        String content = getContent();
        com.asim.protobuf.Garderex.AKWebShare.Builder b = com.asim.protobuf.Garderex.AKWebShare.newBuilder();
        if (content == null || content.isEmpty()) {
            return b.build();
        }
        if (content.trim().startsWith("{")) {
            b.setTitle(bodyField("title"));
            b.setWebLogoUrl(bodyField("web_logo_url"));
            return b.build();
        }
        try {
            return com.asim.protobuf.Garderex.AKWebShare.parseFrom(android.util.Base64.decode(content, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            return b.build();
        }
    }

    private String bodyField(String key) {
        String content = getContent();
        if (content == null || !content.trim().startsWith("{")) {
            return "";
        }
        try {
            String v = com.alibaba.fastjson.JSONObject.parseObject(content).getString(key);
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /** True for a message sent as part of a forward of several messages at once. */
    private boolean newTransform;
    /** The text as written, when the content was replaced by its translation. */
    private String original_content;
    /** 0 while the translation of the content is the one being sent. */
    private int translateStatus;

    public boolean isNewTransform() {
        return newTransform;
    }

    public void setNewTransform(boolean newTransform) {
        this.newTransform = newTransform;
    }

    public String getOriginal_content() {
        return original_content;
    }

    public void setOriginal_content(String original_content) {
        this.original_content = original_content;
    }

    public int getTranslateStatus() {
        return translateStatus;
    }

    public void setTranslateStatus(int translateStatus) {
        this.translateStatus = translateStatus;
    }
    /** The record of the call a call message tells about; null for other messages. */
    private org.pjsip.pjsua2.app.AKCallInfo callInfo;

    public org.pjsip.pjsua2.app.AKCallInfo getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(org.pjsip.pjsua2.app.AKCallInfo callInfo) {
        this.callInfo = callInfo;
    }

    /** A folder sent as one file: its attachment is of the "directory" kind. */
    public boolean isDirectory() {
        Attachment att = getAttachment();
        return att != null && "directory".equals(att.getAkcType());
    }

    /** Its image was found to be a GIF (shown animated). */
    private transient boolean gif;

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    /** The image of the message it quotes was found to be a GIF. */
    private transient boolean refGif;

    public void setRefGif(boolean refGif) {
        this.refGif = refGif;
    }

    /** Whether sending first looks for a stored message with the same id (on unless turned off). */
    private transient boolean needCheckWhetherMsgExist = true;

    public boolean isNeedCheckWhetherMsgExist() {
        return needCheckWhetherMsgExist;
    }










    /** The red packet a "redpocket" message carries, read from its content on first use. */
    private transient ak.im.modules.redpacket.RedPacketMessageBody redPacketMessageBody;

    public ak.im.modules.redpacket.RedPacketMessageBody getRedPacketMessageBody() {
        if (redPacketMessageBody == null && "redpocket".equals(getType()) && getContent() != null) {
            try {
                redPacketMessageBody = ak.im.uitls.GsonUtil.akGson().fromJson(getContent(), ak.im.modules.redpacket.RedPacketMessageBody.class);
            } catch (RuntimeException e) {
                ak.im.utils.Log.w("ChatMessage", "red packet content is not readable: " + e.getMessage());
            }
        }
        return redPacketMessageBody;
    }

    public void setRedPacketMessageBody(ak.im.modules.redpacket.RedPacketMessageBody redPacketMessageBody) {
        this.redPacketMessageBody = redPacketMessageBody;
    }

    /** What a "tips_redpocket" message tells about an opened red packet, read from its content on first use. */
    private transient app.redpacket.RedPacketTipsBody redPacketTipsBody;

    public app.redpacket.RedPacketTipsBody getRedPacketTipsBody() {
        if (redPacketTipsBody == null && "tips_redpocket".equals(getType()) && getContent() != null) {
            try {
                redPacketTipsBody = ak.im.uitls.GsonUtil.akGson().fromJson(getContent(), app.redpacket.RedPacketTipsBody.class);
            } catch (RuntimeException e) {
                ak.im.utils.Log.w("ChatMessage", "red packet tips content is not readable: " + e.getMessage());
            }
        }
        return redPacketTipsBody;
    }

    public void setRedPacketTipsBody(app.redpacket.RedPacketTipsBody redPacketTipsBody) {
        this.redPacketTipsBody = redPacketTipsBody;
    }

    /**
     * The articles of an "articles" message: its body is a JSON array of {"title", "img"}, or one
     * such object; null when the body holds none.
     */
    public java.util.List<IMMessage.ArticleMsgInfo> getArticlesInfo() {
        String content = getContent();
        if (content == null) {
            return null;
        }
        String body = content.trim();
        try {
            com.alibaba.fastjson.JSONArray array;
            if (body.startsWith("[")) {
                array = com.alibaba.fastjson.JSONArray.parseArray(body);
            } else if (body.startsWith("{")) {
                array = new com.alibaba.fastjson.JSONArray();
                array.add(com.alibaba.fastjson.JSONObject.parseObject(body));
            } else {
                return null;
            }
            java.util.List<IMMessage.ArticleMsgInfo> articles = new java.util.ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                com.alibaba.fastjson.JSONObject o = array.getJSONObject(i);
                if (o == null) {
                    continue;
                }
                IMMessage.ArticleMsgInfo info = new IMMessage.ArticleMsgInfo();
                info.articleTitle = o.getString("title");
                info.articleImgKey = o.getString("img");
                articles.add(info);
            }
            return articles.isEmpty() ? null : articles;
        } catch (Exception e) {
            return null;
        }
    }

    public void setNeedCheckWhetherMsgExist(boolean needCheckWhetherMsgExist) {
        this.needCheckWhetherMsgExist = needCheckWhetherMsgExist;
    }
}
