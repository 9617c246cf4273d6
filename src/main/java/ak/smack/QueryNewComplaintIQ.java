package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Asks for one complaint, its state and the replies to it.
 */
public class QueryNewComplaintIQ extends GarderexIQ {
    public static final String ELEMENT = "querynewcomplaint";

    static {
        register(ELEMENT, QueryNewComplaintIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.QueryNewComplaintResponse mResponse;

    /** An answer, filled by the parser. */
    QueryNewComplaintIQ() {
        super(ELEMENT);
    }

    public QueryNewComplaintIQ(String id) {
        super(ELEMENT);
        setRequest(Garderex.QueryNewComplaintRequest.newBuilder().setId(id == null ? "" : id).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.QueryNewComplaintResponse.parseFrom(payload);
    }

    public Garderex.QueryNewComplaintResponse getmResponse() {
        return mResponse;
    }
}
