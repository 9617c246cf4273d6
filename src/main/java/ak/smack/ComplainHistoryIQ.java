package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Asks for a page (from 1) of the complaint history of a thread, "user:target".
 */
public class ComplainHistoryIQ extends GarderexIQ {
    public static final String ELEMENT = "complainhistory";

    static {
        register(ELEMENT, ComplainHistoryIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.ComplainHistoryResponse mResponse;

    /** An answer, filled by the parser. */
    ComplainHistoryIQ() {
        super(ELEMENT);
    }

    public ComplainHistoryIQ(String id, int page) {
        super(ELEMENT);
        setRequest(Garderex.ComplainHistoryRequest.newBuilder().setId(id == null ? "" : id).setPage(page).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.ComplainHistoryResponse.parseFrom(payload);
    }

    public Garderex.ComplainHistoryResponse getmResponse() {
        return mResponse;
    }
}
