package ak.im.module;

/**
 * A custom emoticon: its id, url and when it was added.
 */
public class Emoticon {
    private String id;
    private String url;
    private long time;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setId(String id) {
        this.id = id;
    }
}
