package ak.im.sdk.manager;

import app.im.ContextBroadcaster;
import app.im.R;

import ak.db.DataBaseHelper;
import ak.db.KvStore;
import ak.im.module.AccountInfo;
import ak.im.module.BoxInfoBean;
import ak.im.module.ChatMessage;
import ak.im.module.ComplaintCodeTime;
import ak.im.module.CountryModel;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.module.LoginConfig;
import ak.im.module.NightLockData;
import ak.im.module.OpenReportData;
import ak.im.module.OtherBoxNotice;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.RequestSignUpResult;
import ak.im.module.ResetPwdData;
import ak.im.module.Server;
import ak.im.module.ServerInfo;
import ak.im.module.SignUpBuilder;
import ak.im.module.SupportTranslateLanInfo;
import ak.im.module.TempUserFolderItem;
import ak.im.module.UpdateBean;
import ak.im.module.UserFolderItem;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import kotlin.Pair;

/**
 * The app's configuration: the server it works with (a setting), what that server allows (its
 * settings, loaded after login), the account that logs in, and this device's own choices, kept
 * in the "app_config" preferences and the account's key-value store.
 */
public class AppConfigManager {
    private static final String TAG = "AppConfigManager";
    private static final String PREFS = "app_config";
    private static final String KEY_SCREENSHOT = "support_screenshot";
    public static final String KEY_SERVER_HOST = "server_host";
    public static final String KEY_HTTP_PORT = "server_http_port";
    public static final String KEY_XMPP_PORT = "server_xmpp_port";
    public static final String KEY_XMPP_DOMAIN = "server_domain";
    private static final String KEY_ENTERPRISE = "server_enterprise_id";
    private static final String KEY_ACCOUNTS = "account_infos";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_OLD_USERNAME = "old_username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_FILE_BUCKET = "file_bucket";
    private static final String KEY_SERVER_CONFIG = "server_config";
    private static final AppConfigManager INSTANCE = new AppConfigManager();
    private static final Gson GSON = new Gson();

    /** Whether the app may connect to other boxes (servers); this build has none. */
    public static boolean boxFeatureOpened = false;
    public static boolean boxInterconnectEnabled = false;
    public static OtherBoxNotice currentBoxNotice;
    public static ServerInfo currentOpenBox;
    public static int lastConnectReqCount;
    public static BoxConnectRequest lastConnectRequest;
    public static int paopaoReqCount;

    /** A request of another box to connect with this one. */
    public static class BoxConnectRequest {
        private final Garderex.NoticeMessage notice;

        public BoxConnectRequest(Garderex.NoticeMessage notice) {
            this.notice = notice;
        }

        public Garderex.NoticeMessage getNotice() {
            return notice;
        }
    }

    private SharedPreferences prefs;
    private String version = "";
    private boolean supportABKey;
    private ArrayList<AccountInfo> accountInfos;
    private volatile DataBaseHelper dbHelper;
    /** The server's settings for its clients, by name. */
    private final Map<String, String> serverConfig = new ConcurrentHashMap<>();
    /** The status of other servers (by id), as pushed. */
    private final Map<String, String> serverStatus = new ConcurrentHashMap<>();
    private final Map<String, String> simpleData = new ConcurrentHashMap<>();
    private final HashMap<String, UserFolderItem> userFolderMap = new LinkedHashMap<>();
    private final HashMap<String, ServerInfo> currentWaitDealServerInfo = new HashMap<>();
    private final ConcurrentHashMap<String, ServerInfo> friendServers = new ConcurrentHashMap<>();
    private final HashMap<String, ComplaintCodeTime> complaintCodeTimeHashMap = new HashMap<>();
    private final ArrayList<String> blacklist = new ArrayList<>();
    private JSONArray needUploadBlacklist = new JSONArray();
    private final Map<String, Long> groupSpeakTimes = new ConcurrentHashMap<>();
    private volatile int loginStatus = 1;
    private volatile boolean online;
    private volatile boolean boxOffLine;
    private volatile boolean loginByFeedBack;
    private volatile boolean hadStartForeground;
    private volatile boolean hadAutoCloseFrontTask;
    private volatile boolean openForeground;
    private volatile boolean stopDownloadOver;
    private volatile boolean masterDevice = true;
    private ResetPwdData mReqsetPwdData;
    private RequestSignUpResult reqSignUpResult;
    private OpenReportData openReportData;
    private String complaintKey;
    private String tempServerKey;
    private String tempServerId;

    /** The token of a one-key (carrier) login; cleared after the login is logged. */
    public String oneKeyToken = "";
    public boolean oneKeyLoginClicked;
    public boolean loggedOut;
    public boolean refreshChatList;
    public boolean isFirstToShow;
    public boolean useVendorPush = true;
    public boolean vendorRomDetected;
    public int testImageCount;
    /** The account that is logging in or last did. */
    public AccountInfo currentAccount;

    public static AppConfigManager getInstance() {
        return INSTANCE;
    }

    /** The preferences of the running application (Android keeps one instance per name). */
    private synchronized SharedPreferences prefs() {
        SharedPreferences current = ContextBroadcaster.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (current != prefs) {
            prefs = current;
            accountInfos = null;
        }
        return prefs;
    }

    public synchronized void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) {
            version = "";
        }
    }

    public void initDBHelper(DataBaseHelper helper) {
        dbHelper = helper;
    }

    /** The account's key-value store (the app-wide one before any login). */
    public KvStore getMMKV() {
        String user = getUsername();
        return TextUtils.isEmpty(user) ? KvStore.KV() : KvStore.of("kv_" + user);
    }

    public String transFormTableKey() {
        return "transform_table";
    }

    // ---------------------------------------------------------------- the server (a setting)

    /** Whether the server allows screenshots of secure windows; allowed until it says otherwise. */
    public boolean supportScreenshot() {
        return prefs().getBoolean(KEY_SCREENSHOT, true);
    }

    public void setSupportScreenshot(boolean support) {
        prefs().edit().putBoolean(KEY_SCREENSHOT, support).apply();
    }

    /** The app server's host name: a setting, by default the one the build names. */
    public String getServerHost() {
        String def = ContextBroadcaster.getResource().getString(R.string.default_server_host);
        return prefs().getString(KEY_SERVER_HOST, def);
    }

    public int getHttpPort() {
        int def = ContextBroadcaster.getResource().getInteger(app.im.R.integer.default_http_port);
        return prefs().getInt(KEY_HTTP_PORT, def);
    }

    public int getXmppPort() {
        int def = ContextBroadcaster.getResource().getInteger(app.im.R.integer.default_xmpp_port);
        return prefs().getInt(KEY_XMPP_PORT, def);
    }

    /** The server's XMPP domain; by default its host name. */
    public String getXmppDomain() {
        return prefs().getString(KEY_XMPP_DOMAIN, getServerHost());
    }

    /** A page that the app server publishes, such as the user agreement. */
    public String webPage(String path) {
        return "http://" + getServerHost() + ":" + getHttpPort() + "/" + path;
    }

    /** The server in use, from the settings. */
    public Server getServer() {
        Server s = new Server();
        s.setEnterpriseId(getServerId());
        s.setAppSrvHost(getServerHost());
        s.setAppSrvPort(getHttpPort());
        s.setXmppDomain(getXmppDomain());
        s.setAudioMcu(isCanMucAudio());
        return s;
    }

    /** Makes the server the one in use (its host, HTTP port, domain and enterprise, and the settings its description gave). */
    public void setAndSaveServerInfo(Server server) {
        setAndSaveServerInfo(server, true);
    }

    public void setAndSaveServerInfo(Server server, boolean save) {
        if (server == null) return;
        String oldId = getServerId();
        SharedPreferences.Editor e = prefs().edit();
        if (!TextUtils.isEmpty(server.getAppSrvHost())) e.putString(KEY_SERVER_HOST, server.getAppSrvHost());
        if (server.getAppSrvPort() > 0) e.putInt(KEY_HTTP_PORT, server.getAppSrvPort());
        if (server.getXmppPort() > 0) e.putInt(KEY_XMPP_PORT, server.getXmppPort());
        if (!TextUtils.isEmpty(server.getXmppDomain())) e.putString(KEY_XMPP_DOMAIN, server.getXmppDomain());
        e.putString(KEY_ENTERPRISE, server.getEnterpriseId());
        if (save) e.apply();
        else e.commit();
        if (TextUtils.equals(oldId, server.getEnterpriseId())) getServerSetting(""); // the kept settings, loaded first
        else serverConfig.clear(); // another server's settings do not carry over
        serverConfig.putAll(server.getSettings());
        getMMKV().putString(KEY_SERVER_CONFIG, JSON.toJSONString(serverConfig));
    }

    /** The enterprise (server) id in use. */
    public String getServerId() {
        return prefs().getString(KEY_ENTERPRISE, "");
    }

    /** A server found by a search that the user has not chosen yet: its search key and id. */
    public void setTempServerInfo(String searchKey, String serverId) {
        tempServerKey = searchKey;
        tempServerId = serverId;
    }

    public LoginConfig getmLoginCfg() {
        String json = prefs().getString("login_config", null);
        LoginConfig c = json == null ? null : GSON.fromJson(json, LoginConfig.class);
        if (c == null) c = new LoginConfig();
        c.setServer(getServer());
        c.setUsername(getUsername());
        return c;
    }

    public EnterpriseManager getmEnterpriseCfg() {
        return EnterpriseManager.getInstance();
    }

    /** As getmLoginCfg (Kotlin reads it as mLoginCfg). */
    public LoginConfig getMLoginCfg() {
        return getmLoginCfg();
    }

    /** As getmEnterpriseCfg (Kotlin reads it as mEnterpriseCfg). */
    public EnterpriseManager getMEnterpriseCfg() {
        return getmEnterpriseCfg();
    }

    /** The HTTP address of the app server. */
    public String getBaseURL() {
        return getBaseURL(getServer());
    }

    public String getBaseURL(Server server) {
        Server s = server == null ? getServer() : server;
        return "http://" + s.getAppSrvHost() + ":" + s.getAppSrvPort();
    }

    /** The server's id of a user's JID: the part after "#" in "name#server@domain"; "" for this server's users. */
    public String getServerIdByJid(String jid) {
        if (jid == null) return "";
        String name = jid.split("@")[0];
        int hash = name.indexOf('#');
        return hash < 0 ? "" : name.substring(hash + 1);
    }

    public String getServerIdFromChatMessage(ChatMessage m) {
        return m == null ? getServerId() : TextUtils.isEmpty(getServerIdByJid(m.getFrom())) ? getServerId() : getServerIdByJid(m.getFrom());
    }

    /** Whether the other server of the JID is reachable, as its last status said. */
    public boolean isOnlineBoxByJid(String jid) {
        String id = getServerIdByJid(jid);
        return TextUtils.isEmpty(id) || "online".equals(serverStatus.get(id));
    }

    /** Keeps the pushed status of another server. */
    public void updateServerStatus(String serverId, String status) {
        if (serverId != null) serverStatus.put(serverId, status);
    }

    /** Asks the server for its settings (and so whether it is up); failures are only logged. */
    public void queryRemoteServerStatus() {
        loadServerConfig();
    }

    /**
     * Whether this server's data may be changed now (first) and, when not, the text that says
     * why (second), from the server's settings.
     */
    public Pair<Boolean, String> getCurrentServerStatus() {
        boolean readOnly = "true".equals(serverConfig.get("read_only"));
        return new Pair<>(!readOnly, readOnly ? serverConfig.getOrDefault("read_only_hint", "") : "");
    }

    public ReadOnlyInfo getReadOnlyInfo() {
        String json = serverConfig.get("read_only_info");
        return json == null ? new ReadOnlyInfo() : JSON.parseObject(json, ReadOnlyInfo.class);
    }

    /** The server's version, from its settings. */
    public String getServerVersion() {
        return serverConfig.getOrDefault("server_version", "");
    }

    /** Whether the server is older than the version that brought a feature (any version: older than the current). */
    public boolean isOldServer() {
        return TextUtils.isEmpty(getServerVersion());
    }

    public boolean isOldServer(String featureVersion) {
        return compareVersion(getServerVersion(), featureVersion) < 0;
    }

    public boolean isOldServer(int featureVersion) {
        return isOldServer(Integer.toString(featureVersion));
    }

    private static int compareVersion(String a, String b) {
        if (TextUtils.isEmpty(a)) return -1;
        if (TextUtils.isEmpty(b)) return 1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.replaceAll("\\D", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- the server's settings

    /** Loads the server's settings for its clients. 0 on success. */
    public int loadServerConfig() {
        try {
            Garderex.ServerConfigResponse r = GarderexCall.call("serverconfig", Garderex.ServerConfigRequest.getDefaultInstance(),
                    Garderex.ServerConfigResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            serverConfig.clear();
            JSONObject saved = new JSONObject();
            for (Garderex.PrivateSetting s : r.getSettingList()) {
                serverConfig.put(s.getKey(), s.getValue());
                saved.put(s.getKey(), s.getValue());
            }
            getMMKV().putString(KEY_SERVER_CONFIG, saved.toJSONString());
            if (serverConfig.containsKey("screenshot")) setSupportScreenshot(bool("screenshot", true));
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    /** The settings the chosen server's description gave, known before a login; they replace another server's. */
    public void setServerSettings(Map<String, String> settings) {
        serverConfig.clear();
        if (settings != null) serverConfig.putAll(settings);
        getMMKV().putString(KEY_SERVER_CONFIG, JSON.toJSONString(serverConfig));
    }

    /** The server's setting; null when it has none. */
    public String getServerSetting(String key) {
        if (serverConfig.isEmpty()) {
            String saved = getMMKV().getString(KEY_SERVER_CONFIG, null);
            if (saved != null) {
                JSONObject o = JSON.parseObject(saved);
                for (String k : o.keySet()) serverConfig.put(k, o.getString(k));
            }
        }
        return serverConfig.get(key);
    }

    private boolean bool(String key, boolean def) {
        String v = getServerSetting(key);
        return v == null ? def : "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    private int integer(String key, int def) {
        String v = getServerSetting(key);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Loads the licence (the server's settings); the app runs within what it grants. */
    public void loadLicenseInfoFromServer() {
        loadServerConfig();
    }

    /** The privacy settings are the account's private settings on the server. */
    public void loadPrivacyConfig() {
        UserManager.getInstance().refreshPrivateSettings();
    }

    public void loadSecurityConfig() {
        getServerSetting("security_auto_close");
    }

    /** Loads the servers known on this device (the one in use, and those it met). */
    public void loadServersFromDB() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        friendServers.clear();
        for (ServerInfo s : db.queryForList((c, i) -> JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), ServerInfo.class),
                "SELECT * FROM im_server", null)) {
            if (s != null && s.getServer_id() != null) friendServers.put(s.getServer_id(), s);
        }
    }

    public ConcurrentHashMap<String, ServerInfo> getFriendServers() {
        return friendServers;
    }

    public HashMap<String, ServerInfo> getCurrentWaitDealServerInfo() {
        return currentWaitDealServerInfo;
    }

    /** Loads the small data items (by id) the screens keep, such as the workflow's. */
    public void loadSimpleData() {
        String json = getMMKV().getString("simple_data", null);
        if (json == null) return;
        JSONObject o = JSON.parseObject(json);
        for (String k : o.keySet()) simpleData.put(k, o.getString(k));
    }

    /** The data items kept under the ids, in order (ids with none kept are left out). */
    public List<String> getSimpleData(List<String> ids) {
        List<String> list = new ArrayList<>();
        for (String id : ids) if (simpleData.containsKey(id)) list.add(simpleData.get(id));
        return list;
    }

    public void updateSimpleData(String id, String value) {
        if (id == null) return;
        simpleData.put(id, value == null ? "" : value);
        getMMKV().putString("simple_data", JSON.toJSONString(simpleData));
    }

    /** The daily report counts the days the app is used: today is noted once. */
    public void updateAndInitReportBean() {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        if (!today.equals(getMMKV().getString("report_day", ""))) {
            getMMKV().putString("report_day", today);
            getMMKV().putInt("report_days", getMMKV().getInt("report_days", 0) + 1);
        }
    }

    /** Keeps the login settings of this account (server, account, password state) for the next start. */
    public void backupData() {
        saveLoginConfig();
    }

    public void saveLoginConfig() {
        saveLoginConfig(true);
    }

    public void saveLoginConfig(boolean withPassword) {
        LoginConfig c = getmLoginCfg();
        c.setUsername(getUsername());
        c.setPassword(withPassword ? getPassword() : "");
        c.setOnline(online);
        prefs().edit().putString("login_config", GSON.toJson(c)).apply();
    }

    /** Asks whether this device is the account's master device (the first it logged in on). */
    public void queryMasterDevice() {
        try {
            Garderex.DeviceAuthListResponse r = GarderexCall.call("devices", Garderex.DeviceListRequest.getDefaultInstance(),
                    Garderex.DeviceAuthListResponse::parseFrom);
            for (Garderex.AuthDeviceInfo d : r.getAuthDeviceListList()) {
                if (getResource().equals(d.getDeviceid())) {
                    masterDevice = d.getAuthDeviceType() == Garderex.AuthDeviceType.MainTrustDevice;
                }
            }
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }

    public boolean isMasterDevice() {
        return masterDevice;
    }

    /** Whether the account sends read receipts: its private setting. */
    public boolean getUserHadOpenReadStatus() {
        return !"false".equals(UserManager.getInstance().getPrivateSetting("read_status"));
    }

    // ---------------------------------------------------------------- what the server allows

    public boolean needCheckSensitive() {
        return bool("check_sensitive", false);
    }

    public boolean needMarkTag() {
        return bool("mark_tag", false);
    }

    public boolean needLimitDownload() {
        return bool("limit_download", false);
    }

    public boolean isSupportABKey() {
        return supportABKey;
    }

    public void setSupportABKey(boolean supportABKey) {
        this.supportABKey = supportABKey;
    }

    public boolean isScanABKey() {
        return bool("scan_abkey", false);
    }

    public boolean isSupportBurnFeature() {
        return bool("burn", true);
    }

    public boolean isSupportDLP() {
        return bool("dlp", false);
    }

    public boolean isSupportFileSend() {
        return bool("file_send", true);
    }

    public boolean isSupportGroupReceipt() {
        return bool("group_receipt", true);
    }

    public boolean isSupportGroupWatermark() {
        return bool("group_watermark", false);
    }

    public boolean isSupportNews() {
        return bool("news", false);
    }

    public boolean isSupportPlainMode() {
        return bool("plain_mode", true);
    }

    public boolean isSupportRedPacket() {
        return bool("red_packet", false);
    }

    public boolean isSupportCustomService() {
        return bool("custom_service", false);
    }

    public boolean isCanMucAudio() {
        return bool("muc_audio", false);
    }

    public boolean isGlobalSupportVoip() {
        return bool("voip", false);
    }

    public boolean isDisplayCustomerBot() {
        return bool("customer_bot", false);
    }

    public boolean isForbiddenModifyBasicInfo() {
        return bool("forbid_modify_basic_info", false);
    }

    /** Whether the server is out of service: only reading is possible. */
    public boolean isOffServerModel() {
        return bool("off_server", false);
    }

    public boolean isOnlyReadSession() {
        return bool("read_only_session", false);
    }

    public boolean readOnlyFuncIsOpean() {
        return isOnlyReadSession();
    }

    public boolean isShowOnlyReadIcon() {
        return isOnlyReadSession();
    }

    public boolean isPublicDisplayMucroomCount() {
        return bool("display_mucroom_count", true);
    }

    public boolean isShowAddress() {
        return bool("show_address", true);
    }

    public boolean isShowNumberToFriendBySystem() {
        return bool("show_phone_to_friend", false);
    }

    public boolean isAllowShowNumberToFriendByUser() {
        return bool("allow_user_show_phone", false);
    }

    public Boolean isAllowAutoAddFriend() {
        return bool("auto_add_friend", false);
    }

    public boolean isAllowSearchUserByPhoneDefined() {
        return bool("allow_search_by_phone", false);
    }

    public boolean isSearchUserByPhoneSystem() {
        return bool("search_by_phone", false);
    }

    public boolean isWorkspaceOpen() {
        return bool("workspace", false);
    }

    public boolean isProjectMode() {
        return bool("project_mode", false);
    }

    public boolean isSecurityAutoClose() {
        return bool("security_auto_close", false);
    }

    public boolean supportSecurityCode() {
        return bool("security_code", true);
    }

    public boolean supportUserFolder() {
        return bool("user_folder", true);
    }

    public boolean needHideComplain() {
        return !bool("complain", false);
    }

    public boolean isUseNewEncryptFile() {
        return bool("new_encrypt_file", false);
    }

    public boolean isShowOtherDevice() {
        return bool("show_other_device", true);
    }

    public boolean getShowOtherDevice() {
        return isShowOtherDevice();
    }

    public boolean isAiTranslateServer() {
        return bool("ai_translate", false);
    }

    public String getKingGridLicenseInfo() {
        return getServerSetting("kinggrid_license");
    }

    /** Whether users may be found by their id: "true", "false", or null when the server did not say. */
    public String isAkeyIdSwitch() {
        return getServerSetting("search_by_akeyid");
    }

    public int getmMaxMemberCount() {
        return integer("max_group_members", 500);
    }

    public int getLimitNumForFriend() {
        return integer("max_friends", 5000);
    }

    public boolean isWithinScopeOfMaxNum(int contacts) {
        return contacts < getLimitNumForFriend();
    }

    /** The longest text a message may have. */
    public int contentSizeLimit() {
        return integer("content_size_limit", 5000);
    }

    /** The count shown after the contacts: "" or "/max" when the server limits them. */
    public String showContacrsUi() {
        return getServerSetting("max_friends") == null ? "" : "/" + getLimitNumForFriend();
    }

    public static boolean isAsim() {
        return "true".equals(getInstance().getServerSetting("asim"));
    }

    public static boolean isSupportBot() {
        return getInstance().bool("bot", false);
    }

    public static boolean isSupportChannel() {
        return getInstance().bool("channel", false);
    }

    public static boolean isSupportRegisterUser() {
        return getInstance().bool("register_user", false);
    }

    public static boolean isSupportSmsService() {
        return getInstance().bool("sms_service", false);
    }

    public boolean isTestId() {
        return getMMKV().getBoolean("test_id", false);
    }

    public void setTestId(boolean test) {
        getMMKV().putBoolean("test_id", test);
    }

    // ---------------------------------------------------------------- messages and groups

    /** Whether the text breaks the server's list of forbidden words. */
    public boolean checkSensitive(String text) {
        if (TextUtils.isEmpty(text) || !needCheckSensitive()) return false;
        String words = getServerSetting("sensitive_words");
        if (TextUtils.isEmpty(words)) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words.split(",")) {
            if (!w.trim().isEmpty() && lower.contains(w.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public boolean checkSensitive(ChatMessage m) {
        return m != null && "text".equals(m.getType()) && checkSensitive(m.getContent());
    }

    /**
     * Counts the message against the group's speak limit (messages a minute): false when the
     * sender has reached it. With record the message is counted.
     */
    public boolean CheckGroupSpeakBeans(GroupSpeakBean bean, boolean record, boolean roleAllows) {
        Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(bean.getGroupName()));
        int limit = g == null ? 0 : g.getSpeakFrenquency() == 1 ? 10 : g.getSpeakFrenquency() == 2 ? 5 : 0;
        if (limit == 0) return true;
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<String, Long> e : groupSpeakTimes.entrySet()) {
            if (e.getKey().startsWith(bean.getGroupName() + "|") && now - e.getValue() < 60_000) count++;
        }
        if (count >= limit) return false;
        if (record) groupSpeakTimes.put(bean.getGroupName() + "|" + bean.getUniqueId(), now);
        return true;
    }

    /** Asks the speak limits of the groups (room JIDs): the group list is reloaded. */
    public void queryGroupFrequency(List<String> groups) {
        GroupManager.getInstance().syncGroupsListInfo(-1);
    }

    /** Whether a file with the name may only be read (not saved) in a read-only session. */
    public boolean judgeOnlyReadByFileName(String fileName, boolean directory, ChatMessage m) {
        if (!isOnlyReadSession() || fileName == null) return false;
        String types = getServerSetting("read_only_types");
        if (TextUtils.isEmpty(types)) return !directory;
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String t : types.split(",")) if (lower.endsWith("." + t.trim())) return true;
        return false;
    }

    /** How long messages are kept, as text: of the group, or the server's default. */
    public String getChatLongTime(boolean single, boolean group, Group g) {
        int days = g != null && g.getGroupMessageStoreDay() > 0 ? g.getGroupMessageStoreDay() : integer("message_store_days", 0);
        return days <= 0 ? "" : Integer.toString(days);
    }

    /** The night lock the server sets for everyone. */
    public NightLockData getGlobalNightLockData() {
        String json = getServerSetting("night_lock");
        return json == null ? new NightLockData() : JSON.parseObject(json, NightLockData.class);
    }

    // ---------------------------------------------------------------- privacy switches (this device)

    private boolean privacy(String key, boolean def) {
        return BiometricSettings.getInstance().getPrivacySwitch(key, def);
    }

    public boolean getPrivacyRecvAndReadSwitch() {
        return privacy("sendRecvReadReceipts", true);
    }

    public boolean getPrivacyDestroySwitch() {
        return privacy("sendDestroyReceipts", true);
    }

    public boolean getPrivacyShowSwitch() {
        return privacy("showReceiptsLabel", true);
    }

    public boolean getPrivacyMessageNoticeVoiceSwitch() {
        return privacy("messageNoticeVoice", true);
    }

    public boolean isNormalMessageSwitch() {
        return privacy("normalMessage", true);
    }

    public boolean getPublicSwitch() {
        return privacy("public_switch", false);
    }

    public void setPublicSwitch(boolean on) {
        BiometricSettings.getInstance().setPrivacySwitch(on, "public_switch");
    }

    public boolean getSearchAsimId() {
        return "true".equals(UserManager.getInstance().getPrivateSetting("search_by_akeyid"));
    }

    public boolean getSearchPhoneNum() {
        return "true".equals(UserManager.getInstance().getPrivateSetting("search_by_phone"));
    }

    /** The last-seen setting of the account: who sees when it was last online (0, 1 or 2). */
    public int valueForLastSeen() {
        try {
            return Integer.parseInt(UserManager.getInstance().getUserMe().getPublicFields().getOrDefault(37, "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    public LastSeenBean getLastSeenBean() {
        return new LastSeenBean(valueForLastSeen() != Garderex.UserLastSeenOption.values()[Garderex.UserLastSeenOption.values().length - 1].getNumber());
    }

    /** Whether the account shows when it was last online. */
    public static class LastSeenBean {
        private final boolean lastSeen;

        public LastSeenBean(boolean lastSeen) {
            this.lastSeen = lastSeen;
        }

        public boolean getLastSeen() {
            return lastSeen;
        }
    }

    // ---------------------------------------------------------------- the account

    /** The accounts that logged in on this device, the latest first. */
    public synchronized ArrayList<AccountInfo> getAccountInfos() {
        SharedPreferences p = prefs();
        if (accountInfos == null) {
            ArrayList<AccountInfo> saved = new Gson().fromJson(p.getString(KEY_ACCOUNTS, "[]"),
                    new TypeToken<ArrayList<AccountInfo>>() {
                    }.getType());
            accountInfos = saved == null ? new ArrayList<>() : saved;
        }
        return accountInfos;
    }

    public synchronized void saveAccountInfos() {
        prefs().edit().putString(KEY_ACCOUNTS, new Gson().toJson(getAccountInfos())).apply();
    }

    /** Puts the account first in the list of known accounts and saves the list. */
    public synchronized void rememberAccount(String account) {
        ArrayList<AccountInfo> list = getAccountInfos();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (account.equals(list.get(i).getPhone())) list.remove(i);
        }
        AccountInfo info = new AccountInfo(account);
        list.add(0, info);
        currentAccount = info;
        saveAccountInfos();
    }

    /** Forgets the account on this device. */
    public synchronized void deleteAccount(AccountInfo info) {
        if (info == null) return;
        ArrayList<AccountInfo> list = getAccountInfos();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (info.getPhone() != null && info.getPhone().equals(list.get(i).getPhone())) list.remove(i);
        }
        saveAccountInfos();
    }

    /** The account that is logged in, or last was. */
    public String getUsername() {
        return prefs().getString(KEY_USERNAME, "");
    }

    public void setUsername(String username) {
        String old = getUsername();
        SharedPreferences.Editor e = prefs().edit();
        if (!TextUtils.isEmpty(old) && !old.equals(username)) e.putString(KEY_OLD_USERNAME, old);
        e.putString(KEY_USERNAME, username).apply();
    }

    /** The account that was logged in before the current one. */
    public String getOldUsername() {
        return prefs().getString(KEY_OLD_USERNAME, "");
    }

    /** The password kept for logging in again (its MD5 when set by the screens). */
    public String getPassword() {
        return prefs().getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        prefs().edit().putString(KEY_PASSWORD, password == null ? "" : password).apply();
    }

    public void savePassword(String md5, String encrypted) {
        setPassword(md5);
        setEncryptedPassword(encrypted);
    }

    public void setEncryptedPassword(String encrypted) {
        prefs().edit().putString("encrypted_password", encrypted == null ? "" : encrypted).apply();
    }

    public String getPhone() {
        return prefs().getString("phone", "");
    }

    public void setPhone(String phone) {
        prefs().edit().putString("phone", phone == null ? "" : phone).apply();
    }

    /** How the account logs in: 0 name and password, 1 phone, 2 e-mail, 3 key. */
    public int getLoginCategory() {
        return prefs().getInt("login_category", 0);
    }

    public void setLoginCategory(int category) {
        prefs().edit().putInt("login_category", category).apply();
    }

    public String getLoginKey() {
        return prefs().getString("login_key", "");
    }

    public void setLoginKey(String key) {
        prefs().edit().putString("login_key", key == null ? "" : key).apply();
    }

    public boolean isOneKeyLogin() {
        return oneKeyLoginClicked;
    }

    /** Whether this login follows a sign-up (its avatar still to upload). */
    public boolean isSignUp() {
        return getMMKV().getBoolean("sign_up", false);
    }

    public void setSignUp(boolean signUp) {
        getMMKV().putBoolean("sign_up", signUp);
    }

    /** Whether the account signed up on this device in this version. */
    public boolean isSign() {
        return isSignUp();
    }

    /** The resource the app logs in with. */
    public String getResource() {
        return "android";
    }

    /** The bucket that this account's files go to: the one the server gave, else the account. */
    public String getFileBucketName() {
        return prefs().getString(KEY_FILE_BUCKET, getUsername());
    }

    public String getVersion() {
        return version;
    }

    /** The app version's first two parts. */
    public String getBigVersion() {
        return UpdateManager.getInstance().getBigVersion(version);
    }

    /** Forgets what this device keeps of the account: its key-value store and sessions. */
    public void clearAccountData() {
        String user = getUsername();
        if (!TextUtils.isEmpty(user)) {
            ContextBroadcaster.get().getSharedPreferences("kv_" + user, Context.MODE_PRIVATE).edit().clear().apply();
        }
        serverConfig.clear();
        simpleData.clear();
        userFolderMap.clear();
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    /** 0 online and synced, 1 connecting, 2 reconnected and syncing. */
    public void setLoginStatus(int status) {
        loginStatus = status;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setBoxOffLine(boolean off) {
        boxOffLine = off;
    }

    public boolean isHadStartForeground() {
        return hadStartForeground;
    }

    public void setHadStartForeground(boolean b) {
        hadStartForeground = b;
    }

    public boolean isHadAutoCloseFrontTask() {
        return hadAutoCloseFrontTask;
    }

    public void setHadAutoCloseFrontTask(boolean b) {
        hadAutoCloseFrontTask = b;
    }

    public void setOpenForeground(boolean b) {
        openForeground = b;
    }

    /** Whether the app may stay connected in the background whatever the setting says. */
    public boolean isIgnoreCanLeave() {
        return openForeground;
    }

    public void setIsstopdownloadover(boolean b) {
        stopDownloadOver = b;
    }

    // ---------------------------------------------------------------- feedback

    public boolean supportFeedback() {
        return bool("feedback", false);
    }

    public boolean supportNormalFeedback() {
        return bool("normal_feedback", false);
    }

    /** Whether this account answers feedback (is one of the server's operators). */
    public boolean canDealFeedback() {
        return getUsername().startsWith("operator");
    }

    public boolean isFeedBackMaster() {
        return canDealFeedback() && bool("feedback_master", false);
    }

    /** Whether the app runs as a feedback client only. */
    public boolean isFeedbackModel() {
        return bool("feedback_model", false);
    }

    /** The account that answers feedback. */
    public String getFeedbackOperator() {
        String op = getServerSetting("feedback_operator");
        return TextUtils.isEmpty(op) ? "operator" : op;
    }

    public boolean isLoginByFeedBack() {
        return loginByFeedBack;
    }

    public void setLoginByFeedBack(boolean byFeedback, boolean save) {
        loginByFeedBack = byFeedback;
        if (save) prefs().edit().putBoolean("login_by_feedback", byFeedback).apply();
    }

    public boolean isAppSessionListAutoReply() {
        return "true".equals(UserManager.getInstance().getPrivateSetting("feedback_auto_reply_all"));
    }

    public boolean isAiReply() {
        return bool("ai_reply", false);
    }

    public boolean showAiAutoReply() {
        return isAiReply() && canDealFeedback();
    }

    public boolean isShowFeedbackWarningView() {
        return bool("feedback_warning", false);
    }

    public boolean isShowFeedbackWarningViewNight() {
        return bool("feedback_warning_night", false);
    }

    /** Switches the automatic reply of a feedback session ("all": every session). */
    public Observable<Garderex.SetAutoReplyResponse> setFeedbackAi(String sessionId, boolean enable) {
        return Observable.fromCallable(() -> {
            Map<String, String> m = new HashMap<>();
            m.put("all".equals(sessionId) ? "feedback_auto_reply_all" : "feedback_auto_reply_" + sessionId, Boolean.toString(enable));
            Garderex.SdkOpResponse r = setPrivate(m);
            if (r.getResult().getReturnCode() == 0) {
                for (String with : new ArrayList<>(SessionManager.getInstance().getFeedbackSessionMap().keySet())) {
                    SessionManager.getInstance().refreshSession(with); // the sessions take the new setting
                }
                EventBusUtils.sendEvent(new app.event.RefreshFeedbackAiReplyEvent(sessionId)); // the screens read it again
            }
            return Garderex.SetAutoReplyResponse.newBuilder().setResult(r.getResult()).build();
        });
    }

    private Garderex.SdkOpResponse setPrivate(Map<String, String> settings) {
        Garderex.UserPrivateSetRequest.Builder q = Garderex.UserPrivateSetRequest.newBuilder();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            q.addSetting(Garderex.PrivateSetting.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
        }
        Garderex.SdkOpResponse r = GarderexCall.call("userprivateset", q.build(), Garderex.SdkOpResponse::parseFrom);
        if (r.getResult().getReturnCode() == 0) UserManager.getInstance().refreshPrivateSettings();
        return r;
    }

    /** Stops the bot's reply to the message: the bot is sent a stop command. */
    public Observable<Garderex.InterceptBotMsgResponse> stopAiBotRequest(String botName, String uniqueId) {
        return Observable.fromCallable(() -> {
            boolean sent = MessageManager.sendCtrlMessage(GardeRexUtils.getBotJid(botName), "bot_intercept", uniqueId, "bot");
            if (!sent) throw new IllegalStateException("not connected");
            return Garderex.InterceptBotMsgResponse.getDefaultInstance();
        });
    }

    // ---------------------------------------------------------------- this device's choices

    /** The language tag the user saved; empty until one is chosen. */
    public String getLanguage() {
        return prefs().getString("language", "");
    }

    public void saveLanTag(String tag) {
        prefs().edit().putString("language", tag).apply();
    }

    /** The language the user chose (0: the system's). */
    public int getChooseLan() {
        return prefs().getInt("choose_lan", 0);
    }

    public void setChooseLan(int lan) {
        prefs().edit().putInt("choose_lan", lan).apply();
    }

    /** 0 follows the system, 1 light, 2 dark. */
    public int getAppThemeMode() {
        return prefs().getInt("theme_mode", 0);
    }

    public float getFontSize() {
        return prefs().getFloat("font_size", 1.0f);
    }

    public void setFontSize(float size) {
        prefs().edit().putFloat("font_size", size).apply();
    }

    public void saveFontSize(float size) {
        setFontSize(size);
    }

    public boolean isFixedTopChat() {
        return "true".equals(simpleData.get("simple_fixed_top_chat"));
    }

    public void setFixedTopChat(boolean fixed) {
        updateSimpleData("simple_fixed_top_chat", Boolean.toString(fixed));
    }

    public boolean isHadAutoRate() {
        return prefs().getBoolean("had_auto_rate", false);
    }

    public void setHadAutoRate(boolean b) {
        prefs().edit().putBoolean("had_auto_rate", b).apply();
    }

    /** Whether the update prompt for the version is not to be shown (the user skipped it). */
    public boolean needHideUpdatePop(UpdateBean bean) {
        return bean != null && bean.getTargetVersion() != null && bean.getTargetVersion().equals(getMMKV().getString("skip_version", ""));
    }

    /** The language received messages are translated into. */
    public String getRcvTranslateLan() {
        return getMMKV().getString("rcv_translate_lan", "");
    }

    public boolean hadSetRcvTranslate() {
        return !TextUtils.isEmpty(getRcvTranslateLan());
    }

    /** Sets the language received messages are translated into, with the server too; "success" or why not. */
    public Observable<String> changeRcvTranslateLanToServer(String lan) {
        return Observable.fromCallable(() -> {
            Map<String, String> m = new HashMap<>();
            m.put("rcv_translate_lan", lan == null ? "" : lan);
            Garderex.SdkOpResponse r = setPrivate(m);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getDescription();
            getMMKV().putString("rcv_translate_lan", lan == null ? "" : lan);
            return "success";
        });
    }

    /** The languages the server translates into ("key:native name" pairs of its settings). */
    public List<SupportTranslateLanInfo> getSupportTranslateLanList() {
        List<SupportTranslateLanInfo> list = new ArrayList<>();
        String s = getServerSetting("translate_languages");
        if (TextUtils.isEmpty(s)) return list;
        for (String item : s.split(",")) {
            String[] kv = item.split(":", 2);
            SupportTranslateLanInfo info = new SupportTranslateLanInfo();
            info.setKey(kv[0].trim());
            info.setNativeName(kv.length > 1 ? kv[1].trim() : kv[0].trim());
            list.add(info);
        }
        return list;
    }

    /** The name of the workspace tab: the server's, else the app's. */
    public String getWorkspaceName(Context context) {
        String name = getServerSetting("workspace_name");
        return TextUtils.isEmpty(name) ? context.getString(app.im.R.string.sdk_workspace) : name;
    }

    /** Where a picture being taken is written. */
    public String getTempPic() {
        return new File(ContextBroadcaster.get().getCacheDir(), "temp_pic.jpg").getAbsolutePath();
    }

    /** A system property (such as a vendor's version); "" when unknown. */
    public String getPropValue(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            Object v = get.invoke(null, key, "");
            return v == null ? "" : v.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- app lock

    /** The app lock: 0 the key, 1 the pattern, 3 none. */
    public int getLockMode() {
        return getMMKV().getInt("lock_mode", 3);
    }

    public void setLockMode(int mode) {
        getMMKV().putInt("lock_mode", mode);
    }

    public void closeLockSwitch() {
        setLockMode(3);
        getMMKV().remove("pattern_code");
    }

    public void openABKeyLockSwitch() {
        setLockMode(0);
    }

    public void openPatternLockSwitch(String pattern) {
        getMMKV().putString("pattern_code", pattern == null ? "" : pattern);
        setLockMode(1);
    }

    public String getPatternUnlockCode() {
        return getMMKV().getString("pattern_code", "");
    }

    // ---------------------------------------------------------------- countries

    public String getCountryCode() {
        return prefs().getString("country_code", "86");
    }

    public void setCountryCode(String code) {
        prefs().edit().putString("country_code", code).apply();
    }

    public String getCountryName() {
        return prefs().getString("country_name", "");
    }

    public String getCountryRegion() {
        return prefs().getString("country_region", "");
    }

    public void setCountryDate(String code, String name, String region) {
        prefs().edit().putString("country_code", code).putString("country_name", name).putString("country_region", region).apply();
    }

    /** The country a phone number in "+code-number" (or "code number") form belongs to; null when none. */
    public CountryModel getCountryBeanByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return null;
        String digits = phone.startsWith("+") ? phone.substring(1) : phone;
        int sep = digits.indexOf('-') >= 0 ? digits.indexOf('-') : digits.indexOf(' ');
        if (sep <= 0) return null;
        return new CountryModel("", digits.substring(0, sep), "");
    }

    /** The countries as rows of name, code and region, from the server's list. */
    public ArrayList<String[]> getCurrentLanguageCountryList() {
        ArrayList<String[]> list = new ArrayList<>();
        String s = getServerSetting("countries");
        if (TextUtils.isEmpty(s)) return list;
        for (String row : s.split(";")) list.add(row.split(","));
        return list;
    }

    // ---------------------------------------------------------------- session folders

    /** The account's session folders, by id. */
    public HashMap<String, UserFolderItem> getUserFolderMap() {
        if (userFolderMap.isEmpty()) {
            String json = UserManager.getInstance().getPrivateSetting("user_folders");
            if (!TextUtils.isEmpty(json)) {
                for (UserFolderItem i : JSON.parseArray(json, UserFolderItem.class)) userFolderMap.put(i.getFolderID(), i);
            }
        }
        return userFolderMap;
    }

    private Garderex.OpBaseResult saveFolders(List<UserFolderItem> ordered) {
        Map<String, String> m = new HashMap<>();
        m.put("user_folders", JSON.toJSONString(ordered));
        Garderex.SdkOpResponse r = setPrivate(m);
        if (r.getResult().getReturnCode() == 0) {
            userFolderMap.clear();
            for (UserFolderItem i : ordered) userFolderMap.put(i.getFolderID(), i);
        }
        return r.getResult();
    }

    public Observable<Garderex.OpBaseResult> createUserFolder(UserFolderItem item) {
        return Observable.fromCallable(() -> {
            if (TextUtils.isEmpty(item.getFolderID())) item.setFolderID(MessageManager.genUniqueId());
            List<UserFolderItem> list = new ArrayList<>(getUserFolderMap().values());
            list.add(item);
            return saveFolders(list);
        });
    }

    public Observable<Garderex.OpBaseResult> modUserFolder(TempUserFolderItem change) {
        List<TempUserFolderItem> one = new ArrayList<>();
        one.add(change);
        return modUserFolders(one);
    }

    /** Applies the changes (name, filters, sessions added or taken out) to the folders. */
    public Observable<Garderex.OpBaseResult> modUserFolders(List<TempUserFolderItem> changes) {
        return Observable.fromCallable(() -> {
            Map<String, UserFolderItem> map = new LinkedHashMap<>(getUserFolderMap());
            for (TempUserFolderItem c : changes) {
                UserFolderItem f = map.get(c.getFolderID());
                if (f == null) continue;
                f = JSON.parseObject(JSON.toJSONString(f), UserFolderItem.class);
                map.put(c.getFolderID(), f);
                if (c.getName() != null) f.setName(c.getName());
                if (c.getIncludedTypes() != null) f.setIncludedTypes(c.getIncludedTypes());
                if (c.getExcludedTypes() != null) f.setExcludedTypes(c.getExcludedTypes());
                f.setAddIncludedSession(merge(f.getAddIncludedSession(), c.getAddIncludedSession(), c.getDelIncludedSession()));
                f.setAddExcludedSession(merge(f.getAddExcludedSession(), c.getAddExcludedSession(), c.getDelExcludedSession()));
            }
            return saveFolders(new ArrayList<>(map.values()));
        });
    }

    private static java.util.HashSet<String> merge(java.util.HashSet<String> have, java.util.HashSet<String> add, java.util.HashSet<String> del) {
        java.util.HashSet<String> out = have == null ? new java.util.HashSet<>() : new java.util.HashSet<>(have);
        if (add != null) out.addAll(add);
        if (del != null) out.removeAll(del);
        return out;
    }

    public Observable<Garderex.OpBaseResult> orderUserFolder(List<UserFolderItem> ordered) {
        return Observable.fromCallable(() -> saveFolders(ordered));
    }

    // ---------------------------------------------------------------- devices

    public Observable<Garderex.DeviceAuthListResponse> getDeviceList() {
        return Observable.fromCallable(() -> GarderexCall.call("devices", Garderex.DeviceListRequest.getDefaultInstance(),
                Garderex.DeviceAuthListResponse::parseFrom));
    }

    /** Takes away the device's master or authorised status. */
    public Observable<Garderex.CancelAuthDeviceResponse> cancelDevice(String deviceId) {
        return Observable.fromCallable(() -> GarderexCall.call("devicecancel",
                Garderex.DeviceRequest.newBuilder().setDeviceId(deviceId).build(), Garderex.CancelAuthDeviceResponse::parseFrom));
    }

    /** Logs the device out. */
    public Observable<Garderex.OfflienTrustDeviceResponse> offLineDevice(String deviceId) {
        return Observable.fromCallable(() -> GarderexCall.call("deviceoffline",
                Garderex.DeviceRequest.newBuilder().setDeviceId(deviceId).build(), Garderex.OfflienTrustDeviceResponse::parseFrom));
    }

    // ---------------------------------------------------------------- account requests

    private static Garderex.AccountResponse account(String element, Garderex.AccountRequest request) {
        return GarderexCall.call(element, request, Garderex.AccountResponse::parseFrom);
    }

    /** Checks the account's password; the answer carries a token that authorises a change. */
    public Observable<Garderex.AccountResponse> checkPassword(String password) {
        return Observable.fromCallable(() -> account("passwordcheck", Garderex.AccountRequest.newBuilder()
                .setPassword(password == null ? "" : password).build()));
    }

    /** Asks for a code to change the phone number, authorised by the token of a password check. */
    public Observable<Garderex.PhoneNumberChangeReqResponse> requestChangePhone(String phone, String token) {
        return Observable.fromCallable(() -> {
            Garderex.AccountResponse r = account("phonechangereq", Garderex.AccountRequest.newBuilder().setPhone(phone).setToken(token).build());
            return Garderex.PhoneNumberChangeReqResponse.newBuilder().setResult(r.getResult()).setReqid(r.getReqid()).build();
        });
    }

    /** Changes the phone number with the code that came for the request. */
    public Observable<Garderex.PhoneNumberChangeSubResponse> changePhone(String reqId, String code, String phone, String region, String countryCode) {
        return Observable.fromCallable(() -> {
            Garderex.AccountResponse r = account("phonechange", Garderex.AccountRequest.newBuilder().setReqid(reqId).setCode(code)
                    .setPhone(countryCode + "-" + phone).build());
            if (r.getResult().getReturnCode() == 0) {
                setPhone(phone);
                ak.im.module.User me = UserManager.getInstance().getUserMe();
                if (me != null) me.setPhone(GardeRexUtils.getWholePhone(countryCode, phone));
                EventBusUtils.sendEvent(new event.ProfileRefreshEvent()); // the profile shows the new number
            }
            return Garderex.PhoneNumberChangeSubResponse.newBuilder().setResult(r.getResult()).build();
        });
    }

    /** Asks for a code to sign up with the phone (and e-mail); the answer is kept for the next steps. */
    public Observable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int count, String purePhone) {
        return getRequestIdBeforeSign(phone, count, purePhone, "");
    }

    public Observable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int count, String purePhone, String email) {
        return Observable.fromCallable(() -> {
            JSONObject r = signUpForm("app/register_req", "phone", phone, "email", email);
            RequestSignUpResult s = new RequestSignUpResult();
            s.setReturnCode(r.getIntValue("return_code"));
            s.setDescription(r.getString("description"));
            s.setReqId(r.getString("reqid"));
            s.setPhone(phone);
            s.setEmail(email);
            return s;
        });
    }

    /** Signs up with what the builder holds (the request id of the code, name and password). */
    public Observable<RequestSignUpResult> doRealSignUp(SignUpBuilder b) {
        return Observable.fromCallable(() -> {
            JSONObject r = signUpForm("app/register_submit", "reqid", b.getReqId(), "username", b.getUserName(),
                    "password", b.getPassword(), "nickname", b.getNickname());
            RequestSignUpResult s = new RequestSignUpResult();
            s.setReturnCode(r.getIntValue("return_code"));
            s.setDescription(r.getString("description"));
            if (s.getReturnCode() == 0) setSignUp(true);
            return s;
        });
    }

    /** Checks the code that came for the sign-up request; return code 0 when it is right. */
    public Observable<api.ApiResponse> verifySMSCodeForSignUp(String reqId, String code) {
        return Observable.fromCallable(() -> {
            JSONObject r = signUpForm("app/register_verify_smscode", "reqid", reqId, "smscode", code);
            api.ApiResponse a = new api.ApiResponse();
            a.setReturnCode(r.getIntValue("return_code"));
            a.setDescription(r.getString("description"));
            return a;
        });
    }

    /**
     * Asks for a code to reset the password of the account with the phone. The reset goes to the
     * app server over HTTP, as the sign-up does: one who forgot the password has no login.
     */
    public Observable<ResetPwdData> getRequestAndSMSCodeForResetPwd(String phone, int count) {
        return Observable.fromCallable(() -> toResetData(signUpForm("app/reset_pwd_req", "phonenumber", phone), phone));
    }

    public io.reactivex.Flowable<ResetPwdData> verifySMSCodeForResetPwd(String reqId, String code) {
        return io.reactivex.Flowable.fromCallable(() -> toResetData(signUpForm("app/reset_pwd_verify_smscode",
                "reqid", reqId, "smscode", code), null));
    }

    public io.reactivex.Flowable<ResetPwdData> doResetPwd(String reqId, String password) {
        return io.reactivex.Flowable.fromCallable(() -> toResetData(signUpForm("app/reset_pwd_submit",
                "reqid", reqId, "password", password), null));
    }

    private static ResetPwdData toResetData(JSONObject r, String phone) {
        ResetPwdData d = new ResetPwdData();
        d.setReturnCode(r.getIntValue("return_code"));
        d.setDescription(r.getString("description"));
        d.setReqId(r.getString("reqid"));
        if (phone != null) d.setPhone(phone);
        return d;
    }

    public ResetPwdData getmReqsetPwdData() {
        return mReqsetPwdData;
    }

    public void setmReqsetPwdData(ResetPwdData data) {
        mReqsetPwdData = data;
    }

    public RequestSignUpResult getReqSignUpResult() {
        return reqSignUpResult;
    }

    public void setReqSignUpResult(RequestSignUpResult result) {
        reqSignUpResult = result;
    }

    /** Asks for a code to cancel the account. */
    public Observable<Garderex.MFASendCodeResponse> QueryCancleUserSms() {
        return Observable.fromCallable(() -> {
            Garderex.AccountResponse r = account("cancelcode", Garderex.AccountRequest.getDefaultInstance());
            return Garderex.MFASendCodeResponse.newBuilder().setResult(r.getResult()).setReqid(r.getReqid()).build();
        });
    }

    /** Applies to cancel the account, with the code and the reason. */
    public Observable<Garderex.AccountResponse> cancleUser(String reqId, String code, String reason) {
        return Observable.fromCallable(() -> account("canceluser", Garderex.AccountRequest.newBuilder().setReqid(reqId)
                .setCode(code).setReason(reason == null ? "" : reason).build()));
    }

    /** Withdraws the application to cancel the account. */
    public Observable<Garderex.AccountResponse> CancelCancelUser() {
        return Observable.fromCallable(() -> account("cancelwithdraw", Garderex.AccountRequest.getDefaultInstance()));
    }

    /** Whether the account's cancellation has started (its application went through). */
    public boolean isAutoCancel() {
        return "true".equals(UserManager.getInstance().getPrivateSetting("cancelling"));
    }

    // ---------------------------------------------------------------- network nodes and other hosts

    public ArrayList<String> getBlacklist() {
        return blacklist;
    }

    public JSONArray getNeedUploadBlacklist() {
        return needUploadBlacklist;
    }

    public void saveBlackList() {
        getMMKV().putString("node_blacklist", JSON.toJSONString(blacklist));
    }

    public void saveNeedUploadListValue() {
        getMMKV().putString("node_blacklist_upload", needUploadBlacklist.toJSONString());
    }

    /**
     * Reports the network nodes this device could not reach (with the server that owned them):
     * the list goes to the server as a private setting and is then cleared.
     */
    public void uploadBlackListToServer(Server server) {
        if (needUploadBlacklist.isEmpty()) return;
        MessageManager.addHandlerIntoSender(() -> {
            try {
                Map<String, String> m = new HashMap<>();
                m.put("unreachable_nodes", needUploadBlacklist.toJSONString());
                if (setPrivate(m).getResult().getReturnCode() == 0) {
                    needUploadBlacklist = new JSONArray();
                    saveNeedUploadListValue();
                }
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
        });
    }

    /** The report of unreachable nodes is kept for the next upload to the server. */
    public void uploadBlackListErrorToOSS() {
        saveNeedUploadListValue();
    }

    public String getAccessToken() {
        return getMMKV().getString("access_token", "");
    }

    public String getM5MBase() {
        return getMMKV().getString("m5m_base", getServerSetting("m5m_base") == null ? "" : getServerSetting("m5m_base"));
    }

    public void setM5MBase(String base) {
        getMMKV().putString("m5m_base", base == null ? "" : base);
    }

    public String getOssCenterHost() {
        return getMMKV().getString("oss_center_host", getServerSetting("oss_center_host") == null ? "" : getServerSetting("oss_center_host"));
    }

    public void setOssCenterHost(String host) {
        getMMKV().putString("oss_center_host", host == null ? "" : host);
    }

    /** Takes the server's newest file-centre host when it differs; true when it changed. */
    public boolean changeNewOssCenterHost() {
        String fresh = getServerSetting("oss_center_host");
        if (TextUtils.isEmpty(fresh) || fresh.equals(getOssCenterHost())) return false;
        setOssCenterHost(fresh);
        return true;
    }

    public void saveNewOssCenterHost() {
        changeNewOssCenterHost();
    }

    public String getProxyUpload() {
        return getServerSetting("proxy_upload") == null ? "" : getServerSetting("proxy_upload");
    }

    public String getYltInteralStoreUrl() {
        return getServerSetting("store_url") == null ? "" : getServerSetting("store_url");
    }

    /** The file key and host of an address on the server's file store. */
    public Pair<String, String> getKeyByUrl(String url) {
        if (url == null) return new Pair<>("", "");
        String files = webPage("files/");
        return url.startsWith(files) ? new Pair<>(url.substring(files.length()), getServerHost()) : new Pair<>("", "");
    }

    public String getDiscoveryId() {
        return getMMKV().getString("discovery_id", "");
    }

    public void setDiscoveryId(String id) {
        getMMKV().putString("discovery_id", id == null ? "" : id);
    }

    public String getBoxRoot() {
        return prefs().getString("box_root", "");
    }

    public void setBoxRoot(String root) {
        prefs().edit().putString("box_root", root == null ? "" : root).apply();
    }

    /** The account that runs this box (its master). */
    public String getBoxMasterName() {
        return getServerSetting("box_master") == null ? "" : getServerSetting("box_master");
    }

    /**
     * Asks the discovery service at the address for its server: the answer becomes the server in
     * use (with save) and is emitted.
     */
    public Observable<Server> startDiscover(String address, boolean save, boolean check) {
        return EnterpriseManager.getInstance().discoverBox(address, tempServerKey == null ? getServerId() : tempServerKey).map(bean -> {
            if (bean == null || bean.getReturn_code() != 0) {
                throw new IllegalStateException(bean == null ? "no answer" : bean.getDescription());
            }
            Server s = JSON.parseObject(JSON.toJSONString(bean.getReturn_ob()), Server.class);
            if (save) setAndSaveServerInfo(s);
            return s;
        });
    }

    public OpenReportData getOpenReportData() {
        return openReportData;
    }

    public void setOpenReportData(OpenReportData data, boolean save) {
        openReportData = data;
        if (save) getMMKV().putString("open_report", data == null ? "" : JSON.toJSONString(data));
    }

    public String getComplaintKey() {
        return complaintKey;
    }

    public void setComplaintKey(String key) {
        complaintKey = key;
    }

    public HashMap<String, ComplaintCodeTime> getComplaintCodeTimeHashMap() {
        return complaintCodeTimeHashMap;
    }

    /** Reads the server's settings again and emits the server in use. */
    public Observable<Server> refreshServerInfo() {
        return Observable.fromCallable(() -> {
            int rc = loadServerConfig();
            if (rc != 0) throw new IllegalStateException("server settings not loaded: " + rc);
            return getServer();
        });
    }

    /** This box's licence and accounts: its id, licence end, most accounts allowed and accounts now. */
    public Observable<BoxInfoBean> getBoxInfo() {
        return Observable.fromCallable(() -> {
            int rc = loadServerConfig();
            BoxInfoBean b = new BoxInfoBean();
            b.setReturn_code(rc);
            b.setDescription(rc == 0 ? "" : "server settings not loaded");
            BoxInfoBean.Server_info info = new BoxInfoBean.Server_info();
            info.setServer_id(getServerId());
            info.setLicense_endtime(Long.parseLong(getServerSetting("license_endtime") == null ? "0" : getServerSetting("license_endtime")));
            info.setLicense_max_user_count(integer("license_max_users", 0));
            info.setCurrent_user_count(integer("user_count", 0));
            b.setServer_info(info);
            return b;
        });
    }

    /** Gets the token for downloading from the file server, kept for the downloads of this login. */
    public void downLoadSeaweedLogin() {
        Garderex.GetSeaweedfsUploadTokenResponse r = TokenManager.getSingleton()
                .getFreeSeaweedUploadTokenFromServer(Garderex.RecordType.Chat, 0);
        if (r == null || r.getResult().getReturnCode() != 0) throw new IllegalStateException("no file server token");
        getMMKV().putLong("seaweed_login", System.currentTimeMillis());
    }

    /** The screen on top, for what must show over the current screen. */
    public Activity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }

    private java.lang.ref.WeakReference<Activity> topActivity;

    public void setTopActivity(Activity activity) {
        topActivity = activity == null ? null : new java.lang.ref.WeakReference<>(activity);
    }

    /** Asks the server for the state of this account's cancellation; the answer is a QueryCancelUserIQ. */
    public Observable<org.jivesoftware.smack.packet.Stanza> QueryCancelUser() {
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(new ak.smack.QueryCancelUserIQ((ak.smack.UserIqFromTo) null));
    }

    /**
     * Posts a sign-up form (name, value, ...) to the app server, which a new user reaches without
     * logging in, and returns its JSON answer; throws when the server cannot be reached.
     */
    private JSONObject signUpForm(String path, String... fields) throws java.io.IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        String answer = ak.im.utils.HttpURLTools.sendHttpsPost(webPage(path), form.toString());
        if (answer == null || !answer.trim().startsWith("{")) throw new java.io.IOException("no answer from " + path);
        return JSON.parseObject(answer);
    }
}
