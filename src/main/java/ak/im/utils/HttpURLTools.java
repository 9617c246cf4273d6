package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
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
        try (okhttp3.Response response = client.newCall(request(url, headers, user, password)).execute()) {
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

    /** What sendHttpsPost answers when the server cannot be reached. */
    public static final String CONN_EXCEPTION = "conn_excp";

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Posts the form (name=value pairs joined by "&amp;") and returns the answer's body; "conn_excp"
     * when the server cannot be reached.
     */
    public static String sendHttpsPost(String url, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write((form == null ? "" : form).getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("HttpURLTools", "post failed: " + e);
            return CONN_EXCEPTION;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The body of a GET, or null when the server cannot be reached or answers with an error. The
     * access token and the user name go along as headers when given.
     */
    public static byte[] getBytesFromHttpsUrl(String url, int timeoutMs, String accessToken, String username) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (accessToken != null && !accessToken.isEmpty()) c.setRequestProperty("accesstoken", accessToken);
            if (username != null && !username.isEmpty()) c.setRequestProperty("username", username);
            if (c.getResponseCode() >= 400) return null;
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } catch (Exception e) {
            Log.w("HttpURLTools", "get failed: " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * A client for requests under the base URL, carrying the access token when given; without
     * verifyCertificate, a server with its own certificate authority is accepted as well.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String baseUrl, String accessToken, boolean verifyCertificate) {
        OkHttpClient base = ak.retrofit.RetrofitUtil.okHttpClient(false, verifyCertificate, TIMEOUT_MS / 1000);
        OkHttpClient.Builder b = base.newBuilder().connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (accessToken != null && !accessToken.isEmpty()) {
            b.addInterceptor(chain -> {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().header("accesstoken", accessToken).build());
            });
        }
        Log.i("HttpURLTools", "client for " + baseUrl);
        return b;
    }

    private static final Set<String> idNodeHosts = Collections.synchronizedSet(new LinkedHashSet<>());

    /** The addresses of the discovery nodes, which the app trusts for discovery requests. */
    public static void initIdNodeHosts(String host) {
        if (host != null && !host.isEmpty()) idNodeHosts.add(host);
    }

    public static boolean isIdNodeHost(String host) {
        return idNodeHosts.contains(host);
    }

    /**
     * Downloads a small file (logged under logKey): the HTTP status and the body, the body null
     * when the request failed; a status of -1 when no answer came.
     */
    public static kotlin.Pair<Integer, byte[]> downloadSmallFile(String logKey, String url, java.util.Map<String, String> headers,
                                                               String user, String password) {
        okhttp3.OkHttpClient client = ak.retrofit.RetrofitUtil.okHttpClient(false, true, TIMEOUT_MS / 1000);
        try (okhttp3.Response response = client.newCall(request(url, headers, user, password)).execute()) {
            byte[] body = response.isSuccessful() && response.body() != null ? response.body().bytes() : null;
            Log.i("HttpURLTools", logKey + " download " + response.code() + ": " + url);
            return new kotlin.Pair<>(response.code(), body);
        } catch (Exception e) {
            Log.w("HttpURLTools", logKey + " download failed: " + url + " " + e.getMessage());
            return new kotlin.Pair<>(-1, null);
        }
    }

    /** A GET of the url with the headers; a non-empty user signs in with basic authentication. */
    private static okhttp3.Request request(String url, java.util.Map<String, String> headers, String user, String password) {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
        if (headers != null) {
            for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
        }
        if (user != null && !user.isEmpty()) {
            b.header("Authorization", okhttp3.Credentials.basic(user, password == null ? "" : password));
        }
        return b.build();
    }
}
