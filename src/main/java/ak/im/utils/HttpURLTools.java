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

    /**
     * Downloads url with the app's HTTP client and returns the body, or null when the server
     * answered with an error. headers are added to the request; a non-empty user signs in with
     * basic authentication.
     */
    public static byte[] getBytesFromOkHttpsUrl(String url, int timeoutMs, java.util.Map<String, String> headers,
                                                String user, String password) throws java.io.IOException {
        okhttp3.OkHttpClient client = ak.retrofit.RetrofitUtil.okHttpClient(true, true, Math.max(1, timeoutMs / 1000));
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
        if (headers != null) {
            for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
        }
        if (user != null && !user.isEmpty()) {
            b.header("Authorization", okhttp3.Credentials.basic(user, password == null ? "" : password));
        }
        try (okhttp3.Response response = client.newCall(b.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w("HttpURLTools", "download failed " + response.code() + ": " + url);
                return null;
            }
            return response.body().bytes();
        }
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
