/*
 * Holds one complaint row, set in a single constructor call. Most fields are fixed after that,
 * while status, update and choose can change through setters. choose is not a constructor
 * argument, so each new bean starts with it false. Nothing is checked or derived: each getter
 * returns exactly what was passed in.
 */
package ak.im.module;

/**
 * A row of the complaint list.
 */
public class NewComplaintBean {
    private String phone;
    /**
     * The long timestamp and the String time are both kept and passed separately; nothing here
     * derives one from the other or keeps them in step.
     */
    private long timestamp;
    private String id;
    private String url;
    private String content;
    private String title;
    private String time;
    private String reply;
    private int status;
    private boolean update;
    private String key;
    private String username;
    private String akeyId;
    /**
     * Not passed to the constructor, so it is always false on a new bean until setChoose is
     * called.
     */
    private boolean choose;

    /**
     * Takes thirteen values in field order, leaving out choose. Many neighbouring parameters are
     * Strings, so a swapped pair such as content and title still compiles and is stored under the
     * wrong field.
     */
    public NewComplaintBean(String phone, long timestamp, String id, String url, String content,
            String title, String time, String reply, int status, boolean update, String key,
            String username, String akeyId) {
        this.phone = phone;
        this.timestamp = timestamp;
        this.id = id;
        this.url = url;
        this.content = content;
        this.title = title;
        this.time = time;
        this.reply = reply;
        this.status = status;
        this.update = update;
        this.key = key;
        this.username = username;
        this.akeyId = akeyId;
    }

    public String getPhone() {
        return phone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getReply() {
        return reply;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
