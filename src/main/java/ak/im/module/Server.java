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

    /** The XMPP address and port of the server, as the discovery gave them. */
    private String xmppIP = "";
    private int xmppPort;
    /** The licence the server runs under. */
    private String license_key = "";
    /** Whether the box was found by scanning its code. */
    private boolean scan;

    public String getXmppIP() {
        return xmppIP;
    }

    public void setXmppIP(String xmppIP) {
        this.xmppIP = xmppIP;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(int xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getLicense_key() {
        return license_key;
    }

    public void setLicense_key(String license_key) {
        this.license_key = license_key;
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    /** The server's settings that a phone reads before a login (such as "register_user"). */
    private java.util.Map<String, String> settings = new java.util.HashMap<>();

    public java.util.Map<String, String> getSettings() {
        return settings;
    }

    /** The address of the discovery service asked last. */
    private static volatile String tmpDiscoverUrl;

    public static void setTmpDiscoverUrl(String url) {
        tmpDiscoverUrl = url;
    }

    public static String getTmpDiscoverUrl() {
        return tmpDiscoverUrl;
    }

    /** The server a discovery answer (JSON) describes; an empty, not effective one when it describes none. */
    public static Server loads(String json) {
        Server s = null;
        if (json != null && !json.trim().isEmpty()) {
            try {
                s = new com.google.gson.Gson().fromJson(json, Server.class);
            } catch (RuntimeException e) {
                ak.im.utils.Log.w("Server", "not a server: " + e.getMessage());
            }
        }
        if (s == null) {
            s = new Server();
            s.setEffective(false);
        }
        return s;
    }

    /** Servers are the same when their enterprise and their HTTP and XMPP addresses are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Server)) return false;
        Server s = (Server) o;
        return java.util.Objects.equals(enterpriseId, s.enterpriseId) && java.util.Objects.equals(appSrvHost, s.appSrvHost)
                && appSrvPort == s.appSrvPort && java.util.Objects.equals(xmppDomain, s.xmppDomain)
                && java.util.Objects.equals(xmppIP, s.xmppIP) && xmppPort == s.xmppPort;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(enterpriseId, appSrvHost, appSrvPort, xmppDomain, xmppIP, xmppPort);
    }
}
