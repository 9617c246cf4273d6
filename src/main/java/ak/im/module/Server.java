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

    /** Whether the server holds group voice conferences. */
    private boolean audioMcu;

    public boolean isAudioMcu() {
        return audioMcu;
    }

    public void setAudioMcu(boolean audioMcu) {
        this.audioMcu = audioMcu;
    }

    /** Whether the server's address is known and not marked stale (a finished reset marks it so). */
    private boolean effective = true;
    /** The scheme its HTTP addresses start with, such as "http://". */
    private String svrUrltype = "http://";
    /** The file name of the enterprise's logo, kept under the server logo path. */
    private String enterpriseLogo = "";

    public boolean isEffective() {
        return effective && appSrvHost != null && !appSrvHost.isEmpty() && appSrvPort > 0;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public String getSvrUrltype() {
        return svrUrltype;
    }

    public void setSvrUrltype(String svrUrltype) {
        this.svrUrltype = svrUrltype;
    }

    public String getEnterpriseLogo() {
        return enterpriseLogo;
    }

    public void setEnterpriseLogo(String enterpriseLogo) {
        this.enterpriseLogo = enterpriseLogo;
    }

    /** The regions (such as "GB") whose phone numbers the server accepts; empty for all. */
    private java.util.List<String> allow_cc_list = new java.util.ArrayList<>();
    /** "partial" when only the regions of allow_cc_list are accepted. */
    private String allow_cc_list_type = "";

    public java.util.List<String> getAllow_cc_list() {
        return allow_cc_list;
    }

    public void setAllow_cc_list(java.util.List<String> allow_cc_list) {
        this.allow_cc_list = allow_cc_list;
    }

    public String getAllow_cc_list_type() {
        return allow_cc_list_type;
    }

    public void setAllow_cc_list_type(String allow_cc_list_type) {
        this.allow_cc_list_type = allow_cc_list_type;
    }

    /** The enterprise's name, as the discovery gave it. */
    private String enterpriseName = "";
    /** What the user typed to find the server (shown in place of its id). */
    private String userInput = "";

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    /** Who runs the server, as the agreement names it; its XMPP domain when it has no name. */
    public String getProviderName() {
        return providerName == null || providerName.isEmpty() ? xmppDomain : providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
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

    /** The server's address as JSON (enterprise, app-server scheme, host and port, XMPP domain), for screens that call it themselves. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public String getSeverData() {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("enterprise_id", enterpriseId);
        o.put("url_type", svrUrltype);
        o.put("host", appSrvHost);
        o.put("port", appSrvPort);
        o.put("xmpp_domain", xmppDomain);
        return o.toJSONString();
    }
}
