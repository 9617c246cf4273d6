package ak.im.sdk.manager;

import app.im.ContextBroadcaster;
import app.im.StringRes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * The app's configuration: what the server allows (screenshots, ...) and what this device
 * supports, kept in the "app_config" preferences.
 */
public class AppConfigManager {
    private static final String PREFS = "app_config";
    private static final String KEY_SCREENSHOT = "support_screenshot";
    public static final String KEY_SERVER_HOST = "server_host";
    public static final String KEY_HTTP_PORT = "server_http_port";
    private static final AppConfigManager INSTANCE = new AppConfigManager();

    private SharedPreferences prefs;
    private String version = "";
    private boolean supportABKey;

    public static AppConfigManager getInstance() {
        return INSTANCE;
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            prefs = ContextBroadcaster.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public synchronized void init(Context context) {
        if (prefs != null && !version.isEmpty()) return;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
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

    /** A page that the app server publishes, such as the user agreement. */
    public String webPage(String path) {
        return "http://" + getServerHost() + ":" + getHttpPort() + "/" + path;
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
