/*
 * Builds a get IQ whose payload is a ComplaintSetReadRequest of the given ids, sent without from
 * or to; each answer is decoded into a fresh instance made by the registered factory, so mResponse
 * is read from the returned stanza.
 */
package ak.smack;

import com.asim.protobuf.Garderex;
import java.util.List;

/**
 * Marks complaints as read.
 */
public class ComplaintSetReadIQ extends GarderexIQ {
    public static final String ELEMENT = "complaintsetread";

    static {
        register(ELEMENT, ComplaintSetReadIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.ComplaintSetReadResponse mResponse;

    /** An answer, filled by the parser. */
    ComplaintSetReadIQ() {
        super(ELEMENT);
    }

    public ComplaintSetReadIQ(List<String> ids) {
        super(ELEMENT);
        // addAllId throws NullPointerException for a null list or a null id, as protobuf builders
        // reject nulls.
        setRequest(Garderex.ComplaintSetReadRequest.newBuilder().addAllId(ids).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.ComplaintSetReadResponse.parseFrom(payload);
    }

    public Garderex.ComplaintSetReadResponse getmResponse() {
        return mResponse;
    }
}
