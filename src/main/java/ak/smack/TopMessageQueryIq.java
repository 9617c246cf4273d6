package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Asks for the user's unconfirmed top messages of a session, from a sequence number: a negative
 * count goes back from it.
 */
public class TopMessageQueryIq extends GarderexIQ {
    public static final String ELEMENT = "topmessagequery";

    static {
        register(ELEMENT, TopMessageQueryIq::new);
    }

    /** The answer, once parsed (null before). */
    public Garderex.TopMessageQueryResponse mResponse;

    /** An answer, filled by the parser. */
    TopMessageQueryIq() {
        super(ELEMENT);
    }

    public TopMessageQueryIq(String sessionId, long seqNo, long count) {
        super(ELEMENT);
        setRequest(Garderex.TopMessageQueryRequest.newBuilder().setSessionId(sessionId == null ? "" : sessionId)
                .setSeqNo(seqNo).setCount(count).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.TopMessageQueryResponse.parseFrom(payload);
    }

    public Garderex.TopMessageQueryResponse getmResponse() {
        return mResponse;
    }
}
