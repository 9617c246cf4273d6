package ak.im.module;

/**
 * A box's address on the box network, and whether it is online there.
 */
public class BoxNetInfo {
    private String boxnet_ip;
    private String online_status;

    public String getBoxnet_ip() {
        return boxnet_ip;
    }

    public void setBoxnet_ip(String boxnet_ip) {
        this.boxnet_ip = boxnet_ip;
    }

    public String getOnline_status() {
        return online_status;
    }

    public void setOnline_status(String online_status) {
        this.online_status = online_status;
    }

    /** Online when the box says so (or says nothing). */
    public boolean isOnline() {
        return online_status == null || online_status.isEmpty() || "online".equals(online_status);
    }
}
