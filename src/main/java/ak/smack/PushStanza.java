package ak.smack;

import org.jivesoftware.smack.packet.IQ;

/**
 * Tells the server to add (or remove) this device for push notifications of the account:
 * {@code <push xmlns='urn:xmpp:garderex:push'><action>add</action></push>}.
 */
public class PushStanza extends IQ {
    public static final String ELEMENT = "push";
    public static final String NAMESPACE = GarderexIQ.NAMESPACE_PREFIX + ELEMENT;

    private final String action;

    public PushStanza(String action) {
        super(ELEMENT, NAMESPACE);
        this.action = action;
        setType(Type.set);
    }

    public String getAction() {
        return action;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.optElement("action", action);
        return xml;
    }
}
