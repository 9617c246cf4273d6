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

    private Garderex.ComplaintDetailsResponse response;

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
        response = Garderex.ComplaintDetailsResponse.parseFrom(payload);
    }

    public Garderex.ComplaintDetailsResponse getmResponse() {
        return response;
    }
}
