package ak.smack;

import com.asim.protobuf.Garderex;

import java.util.List;

/**
 * Confirms top messages of a session, so that the server stops offering them to the user.
 */
public class TopMessageConfirmIq extends GarderexIQ {
    public static final String ELEMENT = "topmessageconfirm";

    static {
        register(ELEMENT, TopMessageConfirmIq::new);
    }

    /** The answer, once parsed (null before). */
    public Garderex.TopMessageConfirmResponse mResponse;

    /** An answer, filled by the parser. */
    TopMessageConfirmIq() {
        super(ELEMENT);
    }

    public TopMessageConfirmIq(String sessionId, List<Long> seqNos) {
        super(ELEMENT);
        setRequest(Garderex.TopMessageConfirmRequest.newBuilder().setSessionId(sessionId == null ? "" : sessionId)
                .addAllSeqNos(seqNos).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.TopMessageConfirmResponse.parseFrom(payload);
    }

    public Garderex.TopMessageConfirmResponse getmResponse() {
        return mResponse;
    }
}
