/*
 * A mutable record with a getter and setter for each of its thirteen fields. Twelve are Strings;
 * timestamp is a long kept beside the text time. Nothing is checked, parsed or derived. A new
 * Notice has every String null and timestamp 0 until the setters fill it, and any setter may
 * overwrite a value at any time.
 */
package ak.im.module;

/**
 * A notice kept on the device: friend and group requests and other system notices.
 */
public class Notice {
    private String id;
    private String type;
    private String title;
    private String content;
    private String with;
    private String src;
    /**
     * The field and both of its accessors are spelled addtional, so code that calls them must use
     * that spelling.
     */
    private String addtional;
    /**
     * time and timestamp are set by separate setters; nothing here keeps the text and the number
     * in step, so a caller changing one must change the other too.
     */
    private String time;
    private long timestamp;
    /**
     * dispStatus, readStatus and status are three independent free-form Strings; no value given to
     * their setters is checked or compared here.
     */
    private String dispStatus;
    private String readStatus;
    private String status;
    private String avatarUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getAddtional() {
        return addtional;
    }

    public void setAddtional(String addtional) {
        this.addtional = addtional;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDispStatus() {
        return dispStatus;
    }

    public void setDispStatus(String dispStatus) {
        this.dispStatus = dispStatus;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
