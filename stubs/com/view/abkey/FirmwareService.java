// Stand-in for the hardware key maker's firmware service: it publishes what publish() is given and
// serves the image over HTTP on 127.0.0.1; with nothing published a check finds nothing.
package com.view.abkey;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The firmware the key maker publishes for a module of its key.
 */
public class FirmwareService {
    private static final Map<String, String[]> published = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static HttpServer http;

    /** The latest published firmware of the module: {version, url, md5}; null when none is. */
    public static String[] latest(String module) {
        return published.get(module);
    }

    /** Publishes the image as the module's latest firmware, served at a loopback URL. */
    public static synchronized void publish(String module, String version, byte[] image) throws Exception {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/firmware/", ex -> {
                byte[] body = images.get(ex.getRequestURI().getPath().substring("/firmware/".length()));
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
                ex.close();
            });
            http.start();
        }
        String file = module + "-" + version + ".bin";
        images.put(file, image);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(image)) md5.append(String.format("%02x", b & 0xff));
        published.put(module, new String[]{version, "http://127.0.0.1:" + http.getAddress().getPort() + "/firmware/" + file,
                md5.toString()});
    }

    /** Withdraws everything published. */
    public static void clear() {
        published.clear();
        images.clear();
    }
}
