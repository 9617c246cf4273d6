package ak.im.sdk.manager;

import app.im.ContextBroadcaster;
import app.im.StringRes;

import ak.im.module.AccountInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The app's configuration: what the server allows (screenshots, ...) and what this device
 * supports, kept in the "app_config" preferences.
 */
public class AppConfigManager {
    private static final String PREFS = "app_config";
    private static final String KEY_SCREENSHOT = "support_screenshot";
    public static final String KEY_SERVER_HOST = "server_host";
    public static final String KEY_HTTP_PORT = "server_http_port";
    public static final String KEY_XMPP_PORT = "server_xmpp_port";
    public static final String KEY_XMPP_DOMAIN = "server_domain";
    private static final String KEY_ACCOUNTS = "account_infos";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FILE_BUCKET = "file_bucket";
    private static final AppConfigManager INSTANCE = new AppConfigManager();

    private SharedPreferences prefs;
    private String version = "";
    private boolean supportABKey;
    private ArrayList<AccountInfo> accountInfos;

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

    /** Whether the server allows screenshots of secure windows; allowed until it says otherwise. */
    public boolean supportScreenshot() {
        return prefs().getBoolean(KEY_SCREENSHOT, true);
    }

    public void setSupportScreenshot(boolean support) {
        prefs().edit().putBoolean(KEY_SCREENSHOT, support).apply();
    }

    /** The app server's host name: a setting, by default the one the build names. */
    public String getServerHost() {
        String def = ContextBroadcaster.getResource().getString(StringRes.default_server_host);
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
        list.add(0, new AccountInfo(account));
        saveAccountInfos();
    }

    /** The account that is logged in, or last was. */
    public String getUsername() {
        return prefs().getString(KEY_USERNAME, "");
    }

    public void setUsername(String username) {
        prefs().edit().putString(KEY_USERNAME, username).apply();
    }

    /** The bucket that this account's files go to: the one the server gave, else the account. */
    public String getFileBucketName() {
        return prefs().getString(KEY_FILE_BUCKET, getUsername());
    }

    public String getVersion() {
        return version;
    }

    public boolean isSupportABKey() {
        return supportABKey;
    }

    public void setSupportABKey(boolean supportABKey) {
        this.supportABKey = supportABKey;
    }
}
