// Stand-in for the app's IM server: one client connection. It answers the stream header, offers
// SASL PLAIN, then after the restarted stream resource binding and session, and hands the
// stanzas of the bound client to the server.
package imserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

final class Session implements Runnable {
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    static final String STREAM_ERRORS_NS = "urn:ietf:params:xml:ns:xmpp-streams";

    private final ImServer server;
    private final Socket socket;
    private final Writer out;
    private boolean headerSent;
    private boolean closed;

    // set by the session's own thread, read by the server under its lock
    volatile String user; // after SASL
    volatile String resource; // after binding
    volatile String version = ""; // the client's software version, as it answered the server's ask at its login
    Element presence; // last available presence (from stamped), null while not available

    Session(ImServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    String bareJid() {
        return user + "@" + server.getDomain();
    }

    String fullJid() {
        return bareJid() + "/" + resource;
    }

    /** The address the client connected from. */
    String ip() {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public void run() {
        try {
            XmlReader xml = new XmlReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Element e;
            while ((e = xml.next()) != null) {
                if (e.localName().equals("stream") && e.ns.equals(XmlReader.STREAMS_NS)) {
                    openStream(e);
                } else if (!headerSent) {
                    streamError("not-well-formed");
                } else {
                    handle(e);
                }
            }
            close(); // the client sent </stream:stream> or closed the socket
        } catch (XmlReader.BadXml ex) {
            streamError("not-well-formed");
        } catch (IOException ex) {
            close();
        } finally {
            server.sessionEnded(this);
        }
    }

    private void openStream(Element header) {
        String to = header.attr("to");
        sendHeader();
        if (to != null && !to.equalsIgnoreCase(server.getDomain())) {
            streamError("host-unknown");
            return;
        }
        Element features = new Element("stream:features");
        if (user == null) {
            features.add(new Element("mechanisms", SASL_NS)
                    .add(new Element("mechanism").text("PLAIN")));
        } else {
            features.add(new Element("bind", BIND_NS)).add(new Element("session", SESSION_NS));
        }
        send(features);
    }

    private synchronized void sendHeader() {
        headerSent = true;
        send("<stream:stream xmlns='jabber:client' xmlns:stream='" + XmlReader.STREAMS_NS
                + "' id='" + UUID.randomUUID() + "' from='" + Element.escape(server.getDomain())
                + "' version='1.0' xml:lang='en'>");
    }

    private void handle(Element e) {
        if (e.ns.equals(SASL_NS) && user == null) {
            if (e.localName().equals("auth")) {
                auth(e);
            } else {
                saslFailure("aborted", null);
            }
            return;
        }
        boolean stanza = e.ns.equals("jabber:client")
                && (e.localName().equals("iq") || e.localName().equals("message")
                        || e.localName().equals("presence"));
        if (!stanza) {
            streamError("unsupported-stanza-type");
        } else if (user == null) {
            streamError("not-authorized");
        } else {
            server.stanza(this, e);
        }
    }

    private void auth(Element e) {
        if (!"PLAIN".equals(e.attr("mechanism"))) {
            saslFailure("invalid-mechanism", null);
            return;
        }
        String[] parts;
        try {
            String text = e.text().trim();
            byte[] bytes = text.equals("=") ? new byte[0] : Base64.getDecoder().decode(text);
            parts = new String(bytes, StandardCharsets.UTF_8).split("\0", -1);
        } catch (IllegalArgumentException ex) {
            saslFailure("incorrect-encoding", null);
            return;
        }
        if (parts.length != 3) {
            saslFailure("malformed-request", null);
            return;
        }
        String name = server.localPart(parts[1]);
        // a phone number (the login key of a sign-up by phone) logs in as the account that has it
        String byPhone = server.accountWithPhone(parts[1]);
        if (byPhone != null) name = byPhone;
        String authzid = parts[0];
        if (!authzid.isEmpty() && !server.localPart(authzid).equals(name)) {
            saslFailure("invalid-authzid", null);
        } else if (server.checkPassword(name, parts[2]) && !server.isCancelled(name)) {
            user = name;
            send(new Element("success", SASL_NS));
        } else {
            saslFailure("not-authorized", server.isCancelled(name) ? "This account has been cancelled" : "Wrong account or password");
        }
    }

    private void saslFailure(String condition, String text) {
        Element failure = new Element("failure", SASL_NS).add(new Element(condition));
        if (text != null) {
            failure.add(new Element("text").attr("xml:lang", "en").text(text));
        }
        send(failure);
    }

    void send(Element e) {
        send(e.toXml());
    }

    synchronized void send(String xml) {
        if (closed) {
            return;
        }
        try {
            out.write(xml);
            out.flush();
        } catch (IOException ex) {
            closeSocket();
        }
    }

    /** Sends a stream error and closes the stream. */
    synchronized void streamError(String condition) {
        if (!headerSent) {
            sendHeader();
        }
        send("<stream:error><" + condition + " xmlns='" + STREAM_ERRORS_NS + "'/></stream:error>");
        close();
    }

    synchronized void close() {
        if (headerSent) {
            send("</stream:stream>");
        }
        closeSocket();
    }

    private synchronized void closeSocket() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
