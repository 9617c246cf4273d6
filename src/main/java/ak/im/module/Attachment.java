package ak.im.module;

import com.alibaba.fastjson.JSON;

/**
 * The file that a message carries: where it is locally and in the cloud, its size and kind.
 */
public class Attachment {
    private String srcUri;
    private String thumbUri;
    private String filename;
    private String size;
    private String width;
    private String height;
    private String originSize;
    private String thumbSize;
    private String key;
    private String thumbKey;
    private String originKey;
    private String fileKeyBase64;
    private String akcType;
    private int attType;
    private int audioLength;
    private String fileStatus;
    private String fileUrl;
    private String originFileUrl;
    private String thumbFileUrl;
    private String cloudfsid;
    private String origincloudfsid;
    private String thumbcloudfsid;
    private String refBody;
    private byte[] refMsgHead;
    private String refUid;
    private String refSrc;
    private long refSeq;
    private String refMsgType;
    private String originUri;
    private int antiShot;
    private int originTextLen;
    private String noshotEffect;
    private boolean emoticon;
    private boolean readOnly;
    private boolean sendReadOnly;

    public String getSrcUri() {
        return srcUri;
    }

    public void setSrcUri(String srcUri) {
        this.srcUri = srcUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getFilename() {
        return filename;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /** The image's width in pixels; 0 when unknown. */
    public int getWidth() {
        return toInt(width);
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /** The image's height in pixels; 0 when unknown. */
    public int getHeight() {
        return toInt(height);
    }

    private static int toInt(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /** The width in pixels, 0 when unknown. */
    public int getWidthPx() {
        return toInt(width);
    }

    /** The height in pixels, 0 when unknown. */
    public int getHeightPx() {
        return toInt(height);
    }


    public void setOriginSize(String originSize) {
        this.originSize = originSize;
    }

    public void setThumbSize(String thumbSize) {
        this.thumbSize = thumbSize;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getThumbKey() {
        return thumbKey;
    }

    public void setThumbKey(String thumbKey) {
        this.thumbKey = thumbKey;
    }

    public String getOriginKey() {
        return originKey;
    }

    public void setOriginKey(String originKey) {
        this.originKey = originKey;
    }

    public String getFileKeyBase64() {
        return fileKeyBase64;
    }

    public String getAkcType() {
        return akcType;
    }

    public void setAkcType(String akcType) {
        this.akcType = akcType;
    }

    public int getAttType() {
        return attType;
    }

    public void setAttType(int attType) {
        this.attType = attType;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setOriginFileUrl(String originFileUrl) {
        this.originFileUrl = originFileUrl;
    }

    public void setThumbFileUrl(String thumbFileUrl) {
        this.thumbFileUrl = thumbFileUrl;
    }

    public void setCloudfsid(String cloudfsid) {
        this.cloudfsid = cloudfsid;
    }

    public void setOrigincloudfsid(String origincloudfsid) {
        this.origincloudfsid = origincloudfsid;
    }

    public void setThumbcloudfsid(String thumbcloudfsid) {
        this.thumbcloudfsid = thumbcloudfsid;
    }

    public String getRefBody() {
        return refBody;
    }

    public byte[] getRefMsgHead() {
        return refMsgHead;
    }

    public void setRefMsgHead(byte[] refMsgHead) {
        this.refMsgHead = refMsgHead;
    }

    public String getRefUid() {
        return refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public long getRefSeq() {
        return refSeq;
    }

    public String getRefMsgType() {
        return refMsgType;
    }

    public String getOriginUri() {
        return originUri;
    }

    public int getAntiShot() {
        return antiShot;
    }

    public int getOriginTextLen() {
        return originTextLen;
    }

    public String getNoshotEffect() {
        return noshotEffect;
    }

    public void setNoshotEffect(String noshotEffect) {
        this.noshotEffect = noshotEffect;
    }

    public boolean isEmoticon() {
        return emoticon;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSendReadOnly() {
        return sendReadOnly;
    }

    /** Reads an attachment from its JSON form; null when the text is empty. */
    public static Attachment loads(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, Attachment.class);
    }

    /** Reads an attachment from its JSON form; null when there is none. */
    public static Attachment loads(org.json.JSONObject json) {
        return json == null ? null : loads(json.toString());
    }

    /** The JSON form of the attachment, indented when pretty is true. */
    public String dumps(boolean pretty) {
        return JSON.toJSONString(this, pretty);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAntiShot(int antiShot) {
        this.antiShot = antiShot;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public void setRefSrc(String refSrc) {
        this.refSrc = refSrc;
    }

    public void setRefBody(String refBody) {
        this.refBody = refBody;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /** The image as picked, before its anti-screenshot form was made. */
    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    /** The length of the text drawn over an anti-screenshot image. */
    public void setOriginTextLen(int originTextLen) {
        this.originTextLen = originTextLen;
    }

    /** "download" once the file is stored locally, "undownload" when it must be fetched again. */
    public String getFileStatus() {
        return fileStatus;
    }

    /** The size for people (for example "1.50MB"); null when the size is unknown. */
    public String getFileSize() {
        if (size == null || size.isEmpty()) return null;
        try {
            return ak.im.utils.FileUtil.longSizeToStr(Long.parseLong(size.trim()));
        } catch (NumberFormatException e) {
            return size;
        }
    }

    /** The name of a sent folder: its file name without the archive suffix it travels with. */
    public String getFolderName() {
        if (filename == null) return null;
        return filename.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")
                ? filename.substring(0, filename.length() - 4) : filename;
    }
}
