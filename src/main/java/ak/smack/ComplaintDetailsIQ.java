package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Asks for a complaint thread: its state, replies and complaints.
 */
public class ComplaintDetailsIQ extends GarderexIQ {
    public static final String ELEMENT = "complaintdetails";

    static {
        register(ELEMENT, ComplaintDetailsIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.ComplaintDetailsResponse mResponse;

    /** An answer, filled by the parser. */
    ComplaintDetailsIQ() {
        super(ELEMENT);
    }

    public ComplaintDetailsIQ(String id) {
        super(ELEMENT);
        setRequest(Garderex.ComplaintDetailsRequest.newBuilder().setId(id == null ? "" : id).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.ComplaintDetailsResponse.parseFrom(payload);
    }

    public Garderex.ComplaintDetailsResponse getmResponse() {
        return mResponse;
    }
}
