package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Recalls the complaints of a recall request with the code sent to the complainant.
 */
public class CancelComplaintSubmitIQ extends GarderexIQ {
    public static final String ELEMENT = "cancelcomplaintsubmit";

    static {
        register(ELEMENT, CancelComplaintSubmitIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.CancelComplaintSubmitResponse mResponse;

    /** An answer, filled by the parser. */
    CancelComplaintSubmitIQ() {
        super(ELEMENT);
    }

    public CancelComplaintSubmitIQ(String reqid, String code) {
        super(ELEMENT);
        setRequest(Garderex.CancelComplaintSubmitRequest.newBuilder().setReqid(reqid == null ? "" : reqid).setCode(code == null ? "" : code).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.CancelComplaintSubmitResponse.parseFrom(payload);
    }

    public Garderex.CancelComplaintSubmitResponse getmResponse() {
        return mResponse;
    }
}
