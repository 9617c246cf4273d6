package ak.im.module;

/**
 * A report opened from a link: the server, phone, client, host and time, and whether it was sent.
 */
public class OpenReportData {
    private String serverNum;
    private String phone;
    private String clientCountResource;
    private String host;
    private long time;
    private boolean reported;
    private int count;

    public OpenReportData(String serverNum, String phone, String clientCountResource, String host,
            long time, boolean reported, int count) {
        this.serverNum = serverNum;
        this.phone = phone;
        this.clientCountResource = clientCountResource;
        this.host = host;
        this.time = time;
        this.reported = reported;
        this.count = count;
    }

    public String getServerNum() {
        return serverNum;
    }

    public String getPhone() {
        return phone;
    }

    public String getClientCountResource() {
        return clientCountResource;
    }

    public String getHost() {
        return host;
    }

    public long getTime() {
        return time;
    }

    public boolean getReported() {
        return reported;
    }

    public int getCount() {
        return count;
    }

    /** The report page: the host that the link named, asked for this server, phone and client. */
    public String getUrl() {
        if (host == null) return null;
        StringBuilder sb = new StringBuilder(host);
        sb.append(host.contains("?") ? '&' : '?')
                .append("serverId=").append(android.net.Uri.encode(serverNum == null ? "" : serverNum))
                .append("&phoneNum=").append(android.net.Uri.encode(phone == null ? "" : phone))
                .append("&ccc=").append(android.net.Uri.encode(clientCountResource == null ? "" : clientCountResource));
        return sb.toString();
    }
}
