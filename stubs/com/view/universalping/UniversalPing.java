// Stand-in for the native reachability probe (not served): times an XMPP stream opening to the
// server, from connecting to its first answer.
package com.view.universalping;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UniversalPing {
    private static final UniversalPing INSTANCE = new UniversalPing();
    private static final int TIMEOUT_MS = 5000;

    private UniversalPing() {
    }

    public static UniversalPing getInstance() {
        return INSTANCE;
    }

    /**
     * Opens an XMPP stream for domain at ip:port and returns the milliseconds until the server
     * answers, or -1 when it cannot be reached or does not answer in time.
     */
    public double XmppPing(String domain, String ip, int port) {
        String host = ip == null || ip.isEmpty() ? domain : ip;
        if (host == null || host.isEmpty() || port <= 0) {
            return -1;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            String open = "<?xml version='1.0'?><stream:stream to='" + (domain == null ? host : domain)
                    + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            out.write(open.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            if (in.read() < 0) {
                return -1;
            }
            double elapsed = (System.nanoTime() - start) / 1_000_000.0;
            return Math.max(elapsed, 0.001);
        } catch (Exception e) {
            return -1;
        }
    }
}
