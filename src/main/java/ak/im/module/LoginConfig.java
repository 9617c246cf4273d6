/*
 * Holds the settings and credentials of one login: server, user name and password forms, phone and
 * country details, login category and key, and state flags. Most members are plain accessors, but
 * three have side effects: reading an empty country code fills it from a resource and marks it
 * auto-recognized, setting a code clears that mark, and setting a non-null server also passes its
 * app server host to HttpURLTools. toString masks the password but prints most other fields.
 */
package ak.im.module;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ResourceUtils;

import android.text.TextUtils;

import flavor.BuildFlavor;

public class LoginConfig {
    private Server server = new Server();
    private boolean isOnline;
    private String uuid;
    private String username;
    private String oldUserName;
    private String password;
    private String encryptedPassword;
    private String rootPath;
    private String countryCode;
    private String phone;
    /**
     * Starts from the default for the build flavor rather than zero.
     */
    private int loginCategory = BuildFlavor.getDefaultLoginCategory();
    private boolean isComplete;
    private String collect_log;
    private String reSendCollectLogNotice;
    /**
     * Versions for the user name format; new instances start at INFO_VER1.
     */
    public static final int INFO_VER1 = 1;
    public static final int INFO_VER2 = 2;
    private int userNameVersion = INFO_VER1;
    private boolean isToken;
    private boolean isAutoRecognize = false;//区号是否为自动取得的默认值
    private String loginKey;
    private String countryName;
    private String countryRegion;

    public String getCollect_log() {
        return collect_log;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public int getLoginCategory() {
        return loginCategory;
    }

    public String getCountryCode() {
        // A getter with side effects: the first read with no code stores the local area code from
        // resources and sets isAutoRecognize, so later reads return it directly.
        if(TextUtils.isEmpty(countryCode)){
            countryCode = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.local_area_code);
            setAutoRecognize(true);
        }
        return countryCode;
    }

    public String getOldUserName() {
        return oldUserName;
    }

    public String getPassword() {
        return password;
    }

    public String getReSendCollectLogNotice() {
        return reSendCollectLogNotice;
    }

    public String getRootPath() {
        return rootPath;
    }

    public Server getServer() {
        return server;
    }

    public int getUserNameVersion() {
        return userNameVersion;
    }

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isToken() {
        return isToken;
    }

    public void setCollect_log(String collect_log) {
        this.collect_log = collect_log;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public void setLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
    }

    public void setCountryCode(String countryCode) {
        // Any explicit set, even of an empty value, clears the auto flag; an empty value is filled
        // again on the next getCountryCode.
        setAutoRecognize(false);
        this.countryCode = countryCode;
    }

    public void setOldUserName(String oldUserName) {
        this.oldUserName = oldUserName;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReSendCollectLogNotice(String reSendCollectLogNotice) {
        this.reSendCollectLogNotice = reSendCollectLogNotice;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setServer(Server server) {
        this.server = server;
        // initMainServerHosts is called only for a non-null server; a null server is just stored.
        if(server != null){
            HttpURLTools.initMainServerHosts(server.getAppSrvHost());
        }
    }

    public void setToken(boolean token) {
        isToken = token;
    }

    public void setUserNameVersion(int userNameVersion) {
        this.userNameVersion = userNameVersion;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isAutoRecognize() {
        return isAutoRecognize;
    }

    public void setAutoRecognize(boolean autoRecognize) {
        isAutoRecognize = autoRecognize;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getCountryRegion() {
        return countryRegion;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public void setCountryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
    }

    @Override
    public String toString() {
        // The password shows only as "***" or null; the encrypted password, phone, old user name,
        // country name and region and the auto flag are left out, while loginKey is printed.
        return "LoginConfig{" +
                "server=" + server +
                ", uuid='" + uuid + '\'' +
                ", username='" + username + '\'' +
                ", loginKey='" + loginKey + '\'' +
                ", loginCategory=" + loginCategory +
                ", password='" + (password == null ? null : "***") + '\'' +
                ", rootPath='" + rootPath + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isOnline=" + isOnline +
                ", isComplete=" + isComplete +
                ", collect_log='" + collect_log + '\'' +
                ", reSendCollectLogNotice='" + reSendCollectLogNotice + '\'' +
                ", userNameVersion=" + userNameVersion +
                ", istoken=" + isToken +
                '}';
    }
}
