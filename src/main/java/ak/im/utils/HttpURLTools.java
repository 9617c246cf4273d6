package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * HTTP to the app server.
 */
public final class HttpURLTools {
    private static final int TIMEOUT_MS = 10_000;
    private static final Set<String> mainServerHosts = Collections.synchronizedSet(new LinkedHashSet<>());

    private HttpURLTools() {
    }

    /** The hosts of the chosen server, which the app trusts for its own requests. */
    public static void initMainServerHosts(String host) {
        if (host != null && !host.isEmpty()) mainServerHosts.add(host);
    }

    public static boolean isMainServerHost(String host) {
        return mainServerHosts.contains(host);
    }

    /** Whether the app server answers HTTP at all. */
    public static boolean canOpenUrl() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AppConfigManager.getInstance().webPage("")).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            return c.getResponseCode() > 0;
        } catch (Exception e) {
            Log.w("HttpURLTools", "server unreachable: " + e);
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
