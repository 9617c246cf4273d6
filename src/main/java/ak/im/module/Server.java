package ak.im.module;

/**
 * A server the app can use: its enterprise, its app-server (HTTP) host and port, and its XMPP
 * domain.
 */
public class Server {
    private String enterpriseId = "";
    private String appSrvHost = "";
    private int appSrvPort;
    private String xmppDomain = "";

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getAppSrvHost() {
        return appSrvHost;
    }

    public void setAppSrvHost(String appSrvHost) {
        this.appSrvHost = appSrvHost;
    }

    public int getAppSrvPort() {
        return appSrvPort;
    }

    public void setAppSrvPort(int appSrvPort) {
        this.appSrvPort = appSrvPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    /** Whether the server holds group voice conferences. */
    private boolean audioMcu;

    public boolean isAudioMcu() {
        return audioMcu;
    }

    public void setAudioMcu(boolean audioMcu) {
        this.audioMcu = audioMcu;
    }
}
