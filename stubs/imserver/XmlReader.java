// Stand-in for the app's IM server: a small incremental XML reader for one client stream. It
// splits the input into the stream header and whole top-level stanzas and reads nothing past the
// stanza it returns, so a stream restart (a new header on the same socket) loses no bytes.
package imserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

final class XmlReader {
    static final String STREAMS_NS = "http://etherx.jabber.org/streams";
    private static final int MAX_DEPTH = 64;

    static final class BadXml extends IOException {
        BadXml(String message) {
            super(message);
        }
    }

    private final Reader in;
    private final char[] buf = new char[8192];
    private int pos;
    private int len;
    private final Deque<Map<String, String>> scopes = new ArrayDeque<>(); // prefix -> namespace
    private boolean empty; // the last start tag was <x/>

    XmlReader(Reader in) {
        this.in = in;
    }

    /**
     * The next top-level item: a stream header (an element named stream in STREAMS_NS, with no
     * children), or a whole stanza. Null when the client closes the stream or the input ends.
     */
    Element next() throws IOException {
        while (true) {
            int c = read();
            if (c < 0) {
                return null;
            }
            if (c != '<') {
                if (!Character.isWhitespace(c)) {
                    throw new BadXml("text outside a stanza");
                }
                continue;
            }
            c = need();
            if (c == '?' || c == '!') {
                skipMarkup((char) c);
                continue;
            }
            if (c == '/') {
                String name = readName();
                skipSpace();
                expect('>');
                if (name.equals("stream") || name.endsWith(":stream")) {
                    return null;
                }
                throw new BadXml("unexpected </" + name + ">");
            }
            pos--;
            Element e = readStartTag();
            if (e.localName().equals("stream") && e.ns.equals(STREAMS_NS)) {
                // its scope stays in force for the stanzas and replaces that of an earlier header
                Map<String, String> scope = scopes.pop();
                scopes.clear();
                scopes.push(scope);
                return e;
            }
            if (!empty) {
                readContent(e, 1);
            }
            scopes.pop();
            return e;
        }
    }

    private Element readStartTag() throws IOException {
        Element e = new Element(readName());
        Map<String, String> scope = new HashMap<>();
        empty = false;
        while (true) {
            skipSpace();
            int c = need();
            if (c == '>') {
                break;
            }
            if (c == '/') {
                expect('>');
                empty = true;
                break;
            }
            pos--;
            String attr = readName();
            skipSpace();
            expect('=');
            skipSpace();
            char quote = need();
            if (quote != '\'' && quote != '"') {
                throw new BadXml("unquoted attribute " + attr);
            }
            String value = readText(quote);
            need();
            if (e.attrs.put(attr, value) != null) {
                throw new BadXml("duplicate attribute " + attr);
            }
            if (attr.equals("xmlns")) {
                scope.put("", value);
            } else if (attr.startsWith("xmlns:")) {
                scope.put(attr.substring(6), value);
            }
        }
        scopes.push(scope);
        int colon = e.name.indexOf(':');
        String prefix = colon < 0 ? "" : e.name.substring(0, colon);
        String ns = lookup(prefix);
        if (ns == null) {
            if (!prefix.isEmpty()) {
                throw new BadXml("undeclared prefix " + prefix);
            }
            ns = "";
        }
        e.ns = ns;
        return e;
    }

    private String lookup(String prefix) {
        for (Map<String, String> scope : scopes) {
            String ns = scope.get(prefix);
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    private void readContent(Element e, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new BadXml("nested too deep");
        }
        while (true) {
            e.text(readText('<'));
            need();
            int c = need();
            if (c == '/') {
                String name = readName();
                skipSpace();
                expect('>');
                if (!name.equals(e.name)) {
                    throw new BadXml("</" + name + "> closes <" + e.name + ">");
                }
                return;
            }
            if (c == '!' && peek() == '[') {
                expectAll("[CDATA[");
                e.text(readUntil("]]>"));
                continue;
            }
            if (c == '?' || c == '!') {
                skipMarkup((char) c);
                continue;
            }
            pos--;
            Element child = readStartTag();
            if (!empty) {
                readContent(child, depth + 1);
            }
            scopes.pop();
            e.add(child);
        }
    }

    // after "<?" or "<!": processing instructions and comments are skipped, DTDs refused
    private void skipMarkup(char kind) throws IOException {
        if (kind == '?') {
            readUntil("?>");
        } else if (peek() == '-') {
            expectAll("--");
            readUntil("-->");
        } else {
            throw new BadXml("DTDs are not allowed");
        }
    }

    /** Character data up to (not including) the given end character, entities decoded. */
    private String readText(char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = peek();
            if (c < 0) {
                throw new EOFException();
            }
            if (c == end) {
                return sb.toString();
            }
            pos++;
            if (c == '<') {
                throw new BadXml("'<' in an attribute value");
            }
            if (c == '&') {
                entity(sb);
            } else {
                sb.append((char) c);
            }
        }
    }

    private void entity(StringBuilder sb) throws IOException {
        StringBuilder name = new StringBuilder();
        int c;
        while ((c = need()) != ';') {
            if (name.length() > 10) {
                throw new BadXml("bad entity");
            }
            name.append((char) c);
        }
        String n = name.toString();
        switch (n) {
            case "amp": sb.append('&'); return;
            case "lt": sb.append('<'); return;
            case "gt": sb.append('>'); return;
            case "quot": sb.append('"'); return;
            case "apos": sb.append('\''); return;
            default:
        }
        try {
            if (n.startsWith("#x")) {
                sb.appendCodePoint(Integer.parseInt(n.substring(2), 16));
            } else if (n.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(n.substring(1)));
            } else {
                throw new BadXml("unknown entity &" + n + ";");
            }
        } catch (IllegalArgumentException ex) {
            throw new BadXml("bad entity &" + n + ";");
        }
    }

    private String readUntil(String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < end.length() || !sb.substring(sb.length() - end.length()).equals(end)) {
            sb.append(need());
        }
        return sb.substring(0, sb.length() - end.length());
    }

    private String readName() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = peek();
            if (c < 0 || isNameEnd((char) c)) {
                break;
            }
            sb.append((char) c);
            pos++;
        }
        if (sb.length() == 0) {
            throw new BadXml("name expected");
        }
        return sb.toString();
    }

    private static boolean isNameEnd(char c) {
        return Character.isWhitespace(c) || "/>=<'\"".indexOf(c) >= 0;
    }

    private void skipSpace() throws IOException {
        while (peek() >= 0 && Character.isWhitespace(peek())) {
            pos++;
        }
    }

    private void expect(char c) throws IOException {
        if (need() != c) {
            throw new BadXml("'" + c + "' expected");
        }
    }

    private void expectAll(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            expect(s.charAt(i));
        }
    }

    private int peek() throws IOException {
        if (pos == len) {
            int n = in.read(buf, 0, buf.length);
            if (n <= 0) {
                return -1;
            }
            pos = 0;
            len = n;
        }
        return buf[pos];
    }

    private int read() throws IOException {
        int c = peek();
        if (c >= 0) {
            pos++;
        }
        return c;
    }

    private char need() throws IOException {
        int c = read();
        if (c < 0) {
            throw new EOFException();
        }
        return (char) c;
    }
}
