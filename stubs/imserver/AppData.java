// Stand-in for the app's IM server: what it keeps for the app's own protocol, per account, per
// group and per chat session (the messages it routed, with their sequence numbers).
package imserver;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class AppData {
    static final String PROPS_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    /** What the server keeps of one account. */
    static final class User {
        final String name;
        final Map<Integer, String> publicFields = new TreeMap<>();
        long publicVersion = 1;
        final Map<String, String> privateSettings = new TreeMap<>();
        long privateVersion = 1;
        String identityKey = "";
        final Set<String> blocked = new LinkedHashSet<>();
        long blockVersion = 1;
        String passcode = "";
        final Set<String> tokens = new LinkedHashSet<>();
        final Map<String, Garderex.EmoticonInfo> emoticons = new LinkedHashMap<>();
        long emoticonVersion = 1;
        final Map<String, Set<String>> followed = new LinkedHashMap<>();
        long groupListVersion = 1;
        long lastSeen;
        final Map<Long, Garderex.MiyunDirectory.Builder> directories = new LinkedHashMap<>();
        /** Messages to itself filed in a directory: sequence number to directory. */
        final Map<Long, Long> filed = new LinkedHashMap<>();
        /** When each resource logged in. */
        final Map<String, Long> logins = new LinkedHashMap<>();
        /** The resource of the first device the account used: its master device. */
        String masterResource;

        User(String name) {
            this.name = name;
        }
    }

    /** A group (a room of the conference service). */
    static final class Group {
        final String name;
        String subject = "";
        String owner = "";
        String avatar = "";
        long version = 1;
        final List<String> members = new ArrayList<>();
        final List<String> managers = new ArrayList<>();
        Garderex.MucRoomSetPropertiesRequest.Builder props = Garderex.MucRoomSetPropertiesRequest.newBuilder();
        final Map<String, String> nicknames = new LinkedHashMap<>();
        final Map<String, Set<String>> attention = new LinkedHashMap<>();
        final Map<Long, Garderex.MucVoteInfo.Builder> votes = new LinkedHashMap<>();
        final Map<Long, Garderex.MucReviewInfo.Builder> reviews = new LinkedHashMap<>();
        /** Sign-in days of each member. */
        final Map<String, List<Long>> signIns = new LinkedHashMap<>();

        Group(String name) {
            this.name = name;
        }
    }

    /** A message the server routed. */
    static final class Stored {
        final long seq;
        final String from;
        final String uniqueId;
        final long time;
        final String type;
        final Element stanza;
        final Set<String> deletedFor = new LinkedHashSet<>();

        Stored(long seq, String from, String uniqueId, long time, String type, Element stanza) {
            this.seq = seq;
            this.from = from;
            this.uniqueId = uniqueId;
            this.time = time;
            this.type = type;
            this.stanza = stanza;
        }
    }

    /** A chat session: its messages and where each participant read and cleared it. */
    static final class Session {
        final String id;
        final boolean group;
        final List<Stored> messages = new ArrayList<>();
        final Map<String, Long> readSeq = new LinkedHashMap<>();
        final Map<String, Long> clearedSeq = new LinkedHashMap<>();
        final Map<String, Long> topConfirmed = new LinkedHashMap<>();
        final Set<String> attentionIds = new LinkedHashSet<>();

        Session(String id, boolean group) {
            this.id = id;
            this.group = group;
        }

        long lastSeq() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).seq;
        }

        Stored byId(String uniqueId) {
            for (Stored m : messages) {
                if (m.uniqueId.equals(uniqueId)) {
                    return m;
                }
            }
            return null;
        }
    }

    private AppData() {
    }

    /** The message's Jive properties, by name. */
    static Map<String, String> props(Element message) {
        Map<String, String> map = new LinkedHashMap<>();
        Element props = propsOf(message);
        if (props == null) {
            return map;
        }
        for (Element p : props.elements()) {
            Element n = p.child("name");
            Element v = p.child("value");
            if (n != null && v != null) {
                map.put(n.text(), v.text());
            }
        }
        return map;
    }

    static Element propsOf(Element message) {
        for (Element c : message.elements()) {
            if (c.localName().equals("properties") && PROPS_NS.equals(c.ns)) {
                return c;
            }
        }
        return null;
    }

    /** A copy of the message with the property set (the other children shared). */
    static Element withProperty(Element message, String name, String value) {
        Element copy = message.copy();
        Element old = propsOf(copy);
        Element props = new Element("properties", PROPS_NS);
        if (old != null) {
            for (Element p : old.elements()) {
                Element n = p.child("name");
                if (n == null || !n.text().equals(name)) {
                    props.add(p);
                }
            }
            copy.children.remove(old);
        }
        props.add(new Element("property").add(new Element("name").text(name))
                .add(new Element("value").attr("type", "string").text(value)));
        copy.add(props);
        return copy;
    }

    static Element body(Element message) {
        return message.child("body");
    }
}
