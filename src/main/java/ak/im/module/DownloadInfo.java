/*
 * Holds one download's progress: the amount done so far, the total, a position and a unique id,
 * all fixed by the constructor. It also has public what, progress and srcPath fields, which
 * callers set directly.
 */
package ak.im.module;

/**
 * The progress of one download, sent to the UI in a handler message.
 */
public class DownloadInfo {
    public int what;
    public int progress;
    public String srcPath;
    private long currentProgerss;
    private long total;
    private int pos;
    private String uniID;

    public DownloadInfo(long currentProgerss, long total, int pos, String uniID) {
        this.currentProgerss = currentProgerss;
        this.total = total;
        this.pos = pos;
        this.uniID = uniID;
    }

    public long getCurrentProgerss() {
        return currentProgerss;
    }

    public long getTotal() {
        return total;
    }

    public int getPos() {
        return pos;
    }

    public String getUniID() {
        return uniID;
    }
}
