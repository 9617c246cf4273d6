package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * The server's file store over HTTP: POST /upload?token=..&name=.. stores the body under that name
 * (the key the client chose, while it is free) or else a new key when the token is one the server
 * granted (for that file name), and answers
 * {"key", "url", "size"}; GET /download/KEY gives the stored bytes back. The app's forms: POST
 * /app/feedback (username, describe, fileurl) keeps the feedback; POST /app/complain (multipart
 * fields and "FileData" images) records a complaint, whose images GET /complaint/images/NAME serves;
 * POST /app/appupdate answers an update check (GarderexService.appUpdate).
 */
public final class FileService {
    private final GarderexService garderex;
    /** The box's requests, served on this HTTP port too. */
    final BoxService box = new BoxService();
    private final AppIqService appIq;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile HttpServer http;

    FileService(GarderexService garderex, AppIqService appIq) {
        this.garderex = garderex;
        this.appIq = appIq;
    }

    /**
     * Binds 127.0.0.1 on the port (0: any free one). The port answers HTTP and, once serveTls was
     * called (with the discovery's certificate), HTTPS too: each connection is handed on to the
     * HTTP or the HTTPS server, which serve the same requests.
     */
    public void start(int port) throws IOException {
        ServerSocket front = new ServerSocket();
        front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.front = front;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        contexts(s);
        s.start();
        http = s;
        daemon(() -> {
            while (!front.isClosed()) {
                try {
                    Socket c = front.accept();
                    daemon(() -> relay(c));
                } catch (IOException ex) {
                    // closed by stop()
                }
            }
        });
    }

    private void contexts(HttpServer s) {
        s.createContext("/upload", this::upload);
        s.createContext("/download/", this::download);
        s.createContext("/app/boxtalk/", box::handle);
        s.createContext("/discover", box::handle);
        s.createContext("/app/feedback", this::feedback);
        s.createContext("/app/complain", this::complain);
        s.createContext("/app/appupdate", ex -> {
            answer(ex, 200, "application/x-protobuf", garderex.appUpdate(read(ex.getRequestBody())));
            ex.close();
        });
        s.createContext("/" + AppIqService.COMPLAINT_IMAGE_PREFIX, this::complaintImage);
        workflows.register(s);
        if (signUp != null) signUp.register(s);
        if (resetPassword != null) resetPassword.register(s);
    }

    /** From now on the port answers HTTPS too, with the certificate of the TLS context. */
    void serveTls(SSLContext tls) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        contexts(s);
        s.start();
        https = s;
    }

    private volatile HttpsServer https;
    private volatile ServerSocket front;

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "imserver-http");
        t.setDaemon(true);
        t.start();
    }

    /** Hands the connection on: to the HTTPS server when it starts with a TLS handshake (0x16), else to the HTTP one. */
    private void relay(Socket c) {
        try (Socket client = c) {
            int first = client.getInputStream().read();
            if (first < 0) return;
            HttpServer to = first == 0x16 && https != null ? https : http;
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), to.getAddress().getPort())) {
                back.getOutputStream().write(first);
                daemon(() -> {
                    try {
                        client.getInputStream().transferTo(back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException ex) {
                        // either side closed
                    }
                });
                back.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ex) {
            // either side closed
        }
    }

    /** Sends the account a notice from the notifier account, as the server's own services do. */
    void notice(String notifier, String to, String body) {
        garderex.notice(notifier, to, body);
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            if (front != null) front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** The bytes stored under the key, or null. */
    public byte[] file(String key) {
        return files.get(key);
    }

    /** Keeps a file under the key, as an upload does, and gives its download address. */
    public String store(String key, byte[] body) {
        files.put(key, body);
        return "http://127.0.0.1:" + getPort() + "/download/" + key;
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
            // A key the client chose (the token was granted for that name) is kept while it is free.
            boolean chosen = grant.fileName != null && !grant.fileName.isEmpty() && name.matches("[A-Za-z0-9._-]+");
            if (chosen && files.putIfAbsent(name, body) == null) key = new StringBuilder(name);
            else files.put(key.toString(), body);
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

    /** The feedback received, each with its "username", "describe" and "fileurl" fields. */
    public List<Map<String, String>> feedbacks() {
        return feedbacks;
    }

    private void feedback(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = form(ex);
            String user = form.get("username");
            if (!"POST".equals(ex.getRequestMethod()) || user == null || !user.equalsIgnoreCase(ex.getRequestHeaders().getFirst("username"))) {
                restful(ex, 1, "the feedback must come from its user");
                return;
            }
            feedbacks.add(form);
            restful(ex, 0, "success");
        } finally {
            ex.close();
        }
    }

    private void complain(HttpExchange ex) throws IOException {
        try {
            String user = ex.getRequestHeaders().getFirst("username");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(ex.getRequestMethod()) || user == null || b < 0) {
                restful(ex, 1, "a signed-in multipart complaint is needed");
                return;
            }
            Map<String, String> fields = new HashMap<>();
            List<String> images = new ArrayList<>();
            for (String[] part : multipart(ex)) {
                if ("FileData".equals(part[0])) {
                    images.add(keep(AppIqService.COMPLAINT_IMAGE_PREFIX, part));
                } else {
                    fields.put(part[0], utf8(part[2]));
                }
            }
            if (images.isEmpty() || fields.get("target_id") == null || fields.get("complain_type") == null) {
                restful(ex, 1, "a complaint needs its target, its type and an image");
                return;
            }
            appIq.addComplaint(user, fields.get("target_id"), fields.get("complain_type"),
                    fields.getOrDefault("content", ""), fields.getOrDefault("phonenumber", ""), images);
            restful(ex, 0, "success");
        } finally {
            ex.close();
        }
    }

    private void complaintImage(HttpExchange ex) throws IOException {
        try {
            byte[] data = files.get(URLDecoder.decode(ex.getRequestURI().getPath().substring(1), "UTF-8"));
            answer(ex, data == null ? 404 : 200, "image/jpeg", data == null ? new byte[0] : data);
        } finally {
            ex.close();
        }
    }

    static void restful(HttpExchange ex, int code, String description) throws IOException {
        String json = "{\"returnCode\":" + code + ",\"description\":\"" + description + "\"}";
        answer(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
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

    /**
     * The parts of a multipart body: each one's name, file name (null for a field) and content,
     * read as ISO-8859-1 so that the bytes keep their values.
     */
    static List<String[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        List<String[]> parts = new ArrayList<>();
        if (b < 0) return parts;
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "");
        String all = new String(read(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.add(new String[]{name.group(1), file.find() ? file.group(1) : null,
                        part.substring(head + 4, Math.max(head + 4, part.length() - 2))});
            }
        }
        return parts;
    }

    static String utf8(String isoLatin1) {
        return new String(isoLatin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** Stores a multipart file under the prefix and a new name made from its file name; gives that name. */
    String keep(String prefix, String[] part) {
        String name = Long.toHexString(random.nextLong()) + "_" + (part[1] != null ? part[1] : "image").replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(prefix + name, part[2].getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }

    /** The fields of a URL query or form body. */
    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The fields of a request's form body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        return query(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private final WorkflowService workflows = new WorkflowService(this);

    /** The workflows and approvals that this HTTP server also answers for. */
    public WorkflowService workflows() {
        return workflows;
    }

    /** Signing up and resetting a forgotten password, served on this HTTP port too. */
    SignUpService signUp;
    ResetPasswordService resetPassword;
}
