package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's file store over HTTP: POST /upload?token=..&name=.. stores the body under a new
 * key when the token is one the server granted (for that file name), and answers
 * {"key", "url", "size"}; GET /download/KEY gives the stored bytes back.
 */
public final class FileService {
    private final GarderexService garderex;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile HttpServer http;

    FileService(GarderexService garderex) {
        this.garderex = garderex;
    }

    /** Binds 127.0.0.1 on the port (0: any free one). */
    public void start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/upload", this::upload);
        s.createContext("/download/", this::download);
        workflows.register(s);
        s.start();
        http = s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The bytes stored under the key, or null. */
    public byte[] file(String key) {
        return files.get(key);
    }

    private void upload(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String name = q.getOrDefault("name", "file");
            GarderexService.UploadGrant grant = garderex.grantOf(q.get("token"));
            if (grant == null || (grant.fileName != null && !grant.fileName.isEmpty() && !grant.fileName.equals(name))) {
                answer(ex, 403, "text/plain", "no valid upload token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = read(ex.getRequestBody());
            byte[] id = new byte[12];
            random.nextBytes(id);
            StringBuilder key = new StringBuilder();
            for (byte b : id) key.append(String.format("%02x", b));
            key.append('_').append(name.replaceAll("[^A-Za-z0-9._-]", "_"));
            files.put(key.toString(), body);
            String url = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + getPort() + "/download/" + key;
            String json = "{\"key\":\"" + key + "\",\"url\":\"" + url + "\",\"size\":" + body.length + "}";
            answer(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void download(HttpExchange ex) throws IOException {
        try {
            String key = URLDecoder.decode(ex.getRequestURI().getPath().substring("/download/".length()), "UTF-8");
            byte[] data = files.get(key);
            if (data == null) {
                answer(ex, 404, "text/plain", new byte[0]);
                return;
            }
            answer(ex, 200, "application/octet-stream", data);
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private final WorkflowService workflows = new WorkflowService();

    /** The workflows and approvals that this HTTP server also answers for. */
    public WorkflowService workflows() {
        return workflows;
    }
}
