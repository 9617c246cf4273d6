/*
 * Carries one chat message as plain strings: with, from, fromHD, dir, type, chatType, content,
 * security, destroy, status, readStatus, time, timestamp and others, plus an attachment and a
 * parsed contact card. It can travel in an Android Parcel: writeToParcel writes seventeen strings
 * and the Parcel constructor reads them back in the same order, and CREATOR uses that constructor
 * to rebuild messages and arrays. Nested types hold data that some messages carry: a contact card,
 * an approval notice with a payload of any type, and an article that is itself parcelable.
 */
package ak.im.module;

import android.os.Parcel;
import com.alibaba.fastjson.JSON;

/**
 * A message of the chat protocol: who it is with, its type, content, state and attachment.
 */
public class IMMessage implements android.os.Parcelable {
    private String id;
    private String uniqueId;
    private String with;
    private String from;
    private String fromHD;
    private String dir;
    private String type;
    private String chatType;
    private String content;
    private String security;
    private String destroy;
    private String status;
    private String readStatus;
    private String time;
    private String timestamp;
    private String unStableChatOwner;
    private String mAttention;
    /**
     * Set only through setAttachment; it is not written to a parcel.
     */
    private Attachment attachment;
    /**
     * Filled only by loadsCardInfo; it has no setter and is not written to a parcel.
     */
    private CardInfo cardInfo;

    public IMMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromHD() {
        return fromHD;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getmAttention() {
        return mAttention;
    }

    public void setFromHD(String fromHD) {
        this.fromHD = fromHD;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUnStableChatOwner() {
        return unStableChatOwner;
    }

    public void setUnStableChatOwner(String unStableChatOwner) {
        this.unStableChatOwner = unStableChatOwner;
    }

    public void setmAttention(String mAttention) {
        this.mAttention = mAttention;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    /** Whether the message is sent with raw encryption. */
    public static boolean isRawEncryption(IMMessage message) {
        // A null message gives false; any security value other than exactly "raw_encryption"
        // counts as not raw.
        return message != null && "raw_encryption".equals(message.getSecurity());
    }

    /** Reads the contact card that a card message carries in its content. */
    public void loadsCardInfo(String content) {
        // Parses the argument, not this message's content field, with fastjson by field name; null
        // clears the card, and text that is not valid JSON makes fastjson throw.
        cardInfo = content == null ? null : JSON.parseObject(content, CardInfo.class);
    }

    /**
     * Reads the seventeen strings in the order writeToParcel writes them; a change to either side
     * must be made to both, or fields would land in the wrong places. attachment and cardInfo stay
     * null here.
     */
    protected IMMessage(Parcel in) {
        id = in.readString();
        uniqueId = in.readString();
        with = in.readString();
        from = in.readString();
        fromHD = in.readString();
        dir = in.readString();
        type = in.readString();
        chatType = in.readString();
        content = in.readString();
        security = in.readString();
        destroy = in.readString();
        status = in.readString();
        readStatus = in.readString();
        time = in.readString();
        timestamp = in.readString();
        unStableChatOwner = in.readString();
        mAttention = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(id);
        dest.writeString(uniqueId);
        dest.writeString(with);
        dest.writeString(from);
        dest.writeString(fromHD);
        dest.writeString(dir);
        dest.writeString(type);
        dest.writeString(chatType);
        dest.writeString(content);
        dest.writeString(security);
        dest.writeString(destroy);
        dest.writeString(status);
        dest.writeString(readStatus);
        dest.writeString(time);
        dest.writeString(timestamp);
        dest.writeString(unStableChatOwner);
        // The last string; the attachment and the card are not written, so a message rebuilt from
        // the parcel lacks them until they are set again.
        dest.writeString(mAttention);
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written and no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild messages from a parcel.
     */
    public static final Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
        @Override
        public IMMessage createFromParcel(Parcel source) {
            return new IMMessage(source);
        }

        @Override
        public IMMessage[] newArray(int size) {
            // Gives an array of nulls of the asked size for the platform to fill.
            return new IMMessage[size];
        }
    };

    /** The contact card carried by a card message. */
    public static class CardInfo {
        /**
         * Public fields so fastjson can fill them by name when loadsCardInfo parses a card.
         */
        public String cardType;
        public String name;
        public String nickname;
        public String akeyId;
        public String avatarUrl;
    }

    /** The approval that an approval notice is about. */
    public static class ApprovalNoticeInfo<T> {
        /**
         * There are no setters; instances get their values without any code shown here setting
         * them.
         */
        private String workflowid;
        private String workflowdefineid;
        private String status;
        private String author;
        /** The workflow's own fields, as the notice carries them. */
        private T data;

        public T getData() {
            return data;
        }

        public String getWorkflowid() {
            return workflowid;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public String getStatus() {
            return status;
        }

        public String getAuthor() {
            return author;
        }
    }

    /** One article of an article message. */
    public static class ArticleMsgInfo implements android.os.Parcelable {
        /**
         * Parceled as two strings, title first, then image key.
         */
        public String articleTitle;
        public String articleImgKey;

        public ArticleMsgInfo() {
        }

        /**
         * Reads in the same order writeToParcel writes: title, then image key.
         */
        protected ArticleMsgInfo(Parcel in) {
            articleTitle = in.readString();
            articleImgKey = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(articleTitle);
            dest.writeString(articleImgKey);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ArticleMsgInfo> CREATOR = new Creator<ArticleMsgInfo>() {
            @Override
            public ArticleMsgInfo createFromParcel(Parcel source) {
                return new ArticleMsgInfo(source);
            }

            @Override
            public ArticleMsgInfo[] newArray(int size) {
                return new ArticleMsgInfo[size];
            }
        };
    }
}
