package ak.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Turns notifications of a chat (a contact's or a group's JID) on ("open") or off ("close"):
 * {@code <pushstatus xmlns='urn:xmpp:garderex:pushstatus'><jid/><status/></pushstatus>}. The
 * server's answer holds the new version code of the user's private settings; a refusal comes as
 * an error.
 */
public class PushStatusStanza extends IQ {
    public static final String ELEMENT = "pushstatus";
    public static final String NAMESPACE = GarderexIQ.NAMESPACE_PREFIX + ELEMENT;

    static {
        ProviderManager.addIQProvider(ELEMENT, NAMESPACE, new IQProvider<PushStatusStanza>() {
            @Override
            public PushStatusStanza parse(XmlPullParser parser, int initialDepth) throws Exception {
                String text = parser.nextText();
                PushStatusStanza answer = new PushStatusStanza(null, null);
                try {
                    answer.versionCode = Long.parseLong(text == null ? "" : text.trim());
                } catch (NumberFormatException e) {
                    answer.versionCode = 0;
                }
                return answer;
            }
        });
    }

    private final String jid;
    private final String status;
    private long versionCode;

    public PushStatusStanza(String jid, String status) {
        super(ELEMENT, NAMESPACE);
        this.jid = jid;
        this.status = status;
        setType(Type.set);
    }

    public String getJid() {
        return jid;
    }

    public String getStatus() {
        return status;
    }

    /** True for the server's answer that took the change. */
    public boolean isSuccess() {
        return getType() == Type.result;
    }

    public long getVersionCode() {
        return versionCode;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.optElement("jid", jid);
        xml.optElement("status", status);
        return xml;
    }
}
