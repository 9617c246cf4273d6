package ak.smack;

import ak.im.module.IQException;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import com.google.protobuf.MessageLite;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request of the app's own protocol whose answer is one Garderex message: the request is sent
 * as {@code <NAME xmlns='urn:xmpp:garderex:NAME'>} and the answer parsed with the given parser.
 */
public class GarderexCall<R extends MessageLite> extends GarderexIQ {
    /** Reads an answer's payload. */
    public interface Parser<R> {
        R parse(byte[] payload) throws Exception;
    }

    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private final Parser<R> parser;
    private R response;

    private GarderexCall(String element, Parser<R> parser) {
        super(element);
        this.parser = parser;
    }

    public GarderexCall(String element, MessageLite request, Parser<R> parser) {
        this(element, parser);
        if (REGISTERED.add(element)) {
            register(element, () -> new GarderexCall<>(element, parser));
        }
        setRequest(request, UserManager.getIQFromTo());
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = parser.parse(payload);
    }

    public R getResponse() {
        return response;
    }

    /**
     * Sends the request and waits for the answer. Throws IQException: OFFLINE when not connected,
     * TIMEOUT when nothing came back, SERVER_INTERNAL_ERR when the server answered with an error.
     */
    @SuppressWarnings("unchecked")
    public static <R extends MessageLite> R call(String element, MessageLite request, Parser<R> parser) {
        if (!XMPPConnectionManager.getInstance().isEffective()) {
            throw new IQException(IQException.OFFLINE);
        }
        GarderexCall<R> iq = new GarderexCall<>(element, request, parser);
        Stanza answer = XMPPConnectionManager.getInstance().sendIQDirectly(iq);
        if (answer == null) {
            throw new IQException(IQException.TIMEOUT);
        }
        if (answer instanceof GarderexCall && ((IQ) answer).getType() == IQ.Type.result) {
            R r = ((GarderexCall<R>) answer).getResponse();
            if (r != null) return r;
        }
        throw new IQException(IQException.SERVER_INTERNAL_ERR);
    }
}
