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
    private String providerName = "";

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

    /** Who runs the server, as the agreement names it; its XMPP domain when it has no name. */
    public String getProviderName() {
        return providerName == null || providerName.isEmpty() ? xmppDomain : providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
