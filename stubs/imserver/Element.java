// Stand-in for the app's IM server: an XML element as read from a client stream, kept as
// written (qualified name, attributes in order, children) so it can be sent on unchanged.
package imserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Element {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> children = new ArrayList<>(); // Element or String
    String ns = "";

    Element(String name) {
        this.name = name;
    }

    Element(String name, String xmlns) {
        this.name = name;
        this.ns = xmlns;
        attrs.put("xmlns", xmlns);
    }

    String localName() {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    String attr(String name) {
        return attrs.get(name);
    }

    Element attr(String name, String value) {
        if (value == null) {
            attrs.remove(name);
        } else {
            attrs.put(name, value);
        }
        return this;
    }

    Element add(Element child) {
        children.add(child);
        return this;
    }

    Element text(String text) {
        if (text != null && !text.isEmpty()) {
            children.add(text);
        }
        return this;
    }

    /** The first child element, or null. */
    Element firstChild() {
        for (Object c : children) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    Element child(String localName) {
        for (Element e : elements()) {
            if (e.localName().equals(localName)) {
                return e;
            }
        }
        return null;
    }

    List<Element> elements() {
        List<Element> list = new ArrayList<>();
        for (Object c : children) {
            if (c instanceof Element) {
                list.add((Element) c);
            }
        }
        return list;
    }

    /** The character data directly inside this element. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object c : children) {
            if (c instanceof String) {
                sb.append((String) c);
            }
        }
        return sb.toString();
    }

    String innerXml() {
        StringBuilder sb = new StringBuilder();
        for (Object c : children) {
            write(sb, c);
        }
        return sb.toString();
    }

    /** A copy that shares nothing mutable with this one at the top level. */
    Element copy() {
        Element e = new Element(name);
        e.ns = ns;
        e.attrs.putAll(attrs);
        e.children.addAll(children);
        return e;
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toXml();
    }

    private static void write(StringBuilder sb, Object node) {
        if (node instanceof String) {
            sb.append(escape((String) node));
            return;
        }
        Element e = (Element) node;
        sb.append('<').append(e.name);
        for (Map.Entry<String, String> a : e.attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (e.children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object c : e.children) {
            write(sb, c);
        }
        sb.append("</").append(e.name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
