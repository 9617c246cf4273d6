package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The discovery service over HTTPS on 127.0.0.1: GET /discovery?serverId=ID answers the nodes of a
 * server id registered here (the box's id: its node on the box network, and its master account),
 * GET /app/get_server_https (header X-AK-Server-ID, or the service's own address for the box it
 * runs on) the server's addresses and the settings read before a login. Its certificate is made at start by the JDK's keytool, and the app server's port
 * (FileService) answers HTTPS with it from then on; trustStore() holds it for clients.
 */
public final class DiscoveryService {
    private static final String PASS = "imserver";
    private final ImServer server;
    private final Set<String> ids = ConcurrentHashMap.newKeySet();
    private volatile HttpsServer https;
    private File trustStore;

    DiscoveryService(ImServer server) {
        this.server = server;
    }

    /** Makes the server known under the id. */
    public void register(String serverId) {
        ids.add(serverId.toLowerCase());
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    /** A PKCS12 store (password "imserver") that trusts this service's certificate. */
    public File trustStore() {
        return trustStore;
    }

    /** Makes the certificate and binds a free port of 127.0.0.1. */
    public void start() throws Exception {
        File dir = Files.createTempDirectory("imserver-tls").toFile();
        File keys = new File(dir, "keys.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "imserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("imserver", ks.getCertificate("imserver"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.files().serveTls(tls); // the app server's port answers HTTPS with the same certificate
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/discovery", this::discovery);
        s.createContext("/app/get_server_https", this::serverInfo);
        s.start();
        https = s;
    }

    public void stop() {
        if (https != null) https.stop(0);
    }

    private void discovery(HttpExchange ex) throws IOException {
        String id = FileService.query(ex.getRequestURI().getRawQuery()).getOrDefault("serverId", "").toLowerCase();
        String json;
        if (!ids.contains(id)) {
            json = "{\"return_code\":404,\"description\":\"no server " + id + "\"}";
        } else if (id.equalsIgnoreCase(server.box().getId())) {
            // the box: on the box network, online there or not, with its master account ("" while it has none)
            json = "{\"return_code\":0,\"description\":\"ok\",\"return_ob\":{\"server_id\":\"" + id
                    + "\",\"network_type\":\"boxnet\",\"box_master\":\"" + server.garderex().getSetting("box_master")
                    + "\",\"server_net_info\":[{\"node_id\":\"" + id + "-box\",\"node_type\":\"main\",\"net_type\":\"boxnet\","
                    + "\"boxnet_ip\":\"127.0.0.1\",\"discovery_port\":\"" + getPort() + "\",\"detect_port\":\"" + getPort()
                    + "\",\"online_status\":\"" + (server.box().isOnline() ? "online" : "offline") + "\",\"use_status\":\"use\"}]}}";
        } else {
            json = "{\"return_code\":0,\"description\":\"ok\",\"return_ob\":{\"server_id\":\"" + id
                    + "\",\"network_type\":\"normal\",\"server_net_info\":[{\"node_id\":\"" + id + "-main\","
                    + "\"node_type\":\"main\",\"net_type\":\"normal\",\"public_ip\":\"127.0.0.1\",\"discovery_port\":\""
                    + getPort() + "\",\"detect_port\":\"" + getPort() + "\",\"online_status\":\"online\",\"use_status\":\"use\"}]}}";
        }
        answer(ex, 200, json);
    }

    private void serverInfo(HttpExchange ex) throws IOException {
        String id = String.valueOf(ex.getRequestHeaders().getFirst("X-AK-Server-ID")).toLowerCase();
        if ("127.0.0.1".equals(id) && !server.box().getId().isEmpty()) id = server.box().getId(); // asked by its address: the box it runs on
        if (!ids.contains(id)) {
            answer(ex, 404, "{}");
            return;
        }
        answer(ex, 200, "{\"enterpriseId\":\"" + id + "\",\"enterpriseName\":\"" + id + "\",\"appSrvHost\":\"127.0.0.1\","
                + "\"appSrvPort\":" + server.files().getPort() + ",\"xmppDomain\":\"" + server.getDomain()
                + "\",\"xmppIP\":\"127.0.0.1\",\"xmppPort\":" + server.getPort() + ",\"effective\":true,\"settings\":" + settings() + "}");
    }

    /** The server's settings that a phone reads before it logs in: whether it takes sign-ups, and whether it checks SMS codes. */
    private String settings() {
        return "{\"register_user\":\"" + server.garderex().getSetting("register_user")
                + "\",\"sms_service\":\"" + server.garderex().getSetting("sms_service") + "\"}";
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
        ex.close();
    }
}
