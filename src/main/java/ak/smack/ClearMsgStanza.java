package ak.smack;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server to drop what it still holds of the user's finished conference call:
 * {@code <clearmsg xmlns='urn:xmpp:garderex:clearmsg'/>}.
 */
public class ClearMsgStanza extends IQ {
    public static final String ELEMENT = "clearmsg";
    public static final String NAMESPACE = GarderexIQ.NAMESPACE_PREFIX + ELEMENT;

    public ClearMsgStanza() {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
