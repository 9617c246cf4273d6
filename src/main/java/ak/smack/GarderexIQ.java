package ak.smack;

import android.util.Base64;

import com.google.protobuf.MessageLite;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.Callable;

/**
 * An IQ of the app's own protocol. The request and the answer are Garderex messages carried,
 * base64, as the text of the child element {@code <NAME xmlns='urn:xmpp:garderex:NAME'>}; the
 * answer is parsed into a new instance of the same class.
 */
public abstract class GarderexIQ extends IQ {
    public static final String NAMESPACE_PREFIX = "urn:xmpp:garderex:";

    private MessageLite request;

    protected GarderexIQ(String element) {
        super(element, NAMESPACE_PREFIX + element);
    }

    /** Makes this IQ a request (type get) from the user to the server, carrying the message. */
    protected void setRequest(MessageLite request, UserIqFromTo fromTo) {
        this.request = request;
        setType(Type.get);
        if (fromTo != null) fromTo.apply(this);
    }

    /** Reads the answer's payload into this instance. */
    protected abstract void parseResponse(byte[] payload) throws Exception;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (request != null) {
            xml.append(Base64.encodeToString(request.toByteArray(), Base64.NO_WRAP));
        }
        return xml;
    }

    /** Registers the parser of the answers to IQs of this element, made by the given factory. */
    protected static void register(String element, Callable<? extends GarderexIQ> factory) {
        ProviderManager.addIQProvider(element, NAMESPACE_PREFIX + element, new IQProvider<GarderexIQ>() {
            @Override
            public GarderexIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
                String text = parser.nextText();
                GarderexIQ iq = factory.call();
                iq.parseResponse(Base64.decode(text == null ? "" : text.trim(), Base64.DEFAULT));
                return iq;
            }
        });
    }
}
