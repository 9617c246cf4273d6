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

    /** The backup clouds files go to when the main one fails; none unless the server names some. */
    private final java.util.List<CloudData> backupClouds = new java.util.ArrayList<>();
    /** Index of the cloud in use: -1 the main one, else a backup. */
    private int activeCloudIndex = -1;

    public java.util.List<CloudData> getBackupClouds() {
        return backupClouds;
    }

    /** The backup cloud at the index, or null. */
    public CloudData getCloudDataByIndex(int index) {
        return index >= 0 && index < backupClouds.size() ? backupClouds.get(index) : null;
    }

    /** The cloud at the index failed (with the error): uploads move on to the next backup. */
    public void disableMainCloud(int index, Throwable error) {
        ak.im.utils.Log.w("Server", "cloud " + index + " failed: " + error);
        if (index + 1 < backupClouds.size()) activeCloudIndex = index + 1;
    }

    /** The cloud at the index works again and becomes the one in use. */
    public void enableMainCloud(int index) {
        activeCloudIndex = index;
    }

    public int getActiveCloudIndex() {
        return activeCloudIndex;
    }

    /** The version of file encryption in use: 2 for keys derived per file, else 1. */
    public int getFile_encrypt_ver() {
        return ak.im.sdk.manager.AppConfigManager.getInstance().isUseNewEncryptFile() ? 2 : 1;
    }

    /** The number logs give a cloud type: 1 qiniu, 2 aliyun, 3 aws, 0 the app server's own store. */
    public static int cloudTypeValue(String cloudType) {
        if ("qiniu".equals(cloudType)) return 1;
        if ("aliyun".equals(cloudType)) return 2;
        if ("aws".equals(cloudType)) return 3;
        return 0;
    }
}
