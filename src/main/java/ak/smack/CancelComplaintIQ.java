package ak.smack;

import com.asim.protobuf.Garderex;

import java.util.Collections;
import java.util.List;

/**
 * Asks to recall complaints: the server sends a code to the complainant's phone and answers
 * with the request id that the code is submitted with ({@link CancelComplaintSubmitIQ}).
 */
public class CancelComplaintIQ extends GarderexIQ {
    public static final String ELEMENT = "cancelcomplaint";

    static {
        register(ELEMENT, CancelComplaintIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.CancelComplaintResponse mResponse;

    /** An answer, filled by the parser. */
    CancelComplaintIQ() {
        super(ELEMENT);
    }

    /** Recalls one complaint, or the complaints of a thread. */
    public CancelComplaintIQ(String id) {
        this(Collections.singletonList(id == null ? "" : id));
    }

    /** Recalls the complaints. */
    public CancelComplaintIQ(List<String> ids) {
        super(ELEMENT);
        setRequest(Garderex.CancelComplaintRequest.newBuilder().addAllId(ids).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.CancelComplaintResponse.parseFrom(payload);
    }

    public Garderex.CancelComplaintResponse getmResponse() {
        return mResponse;
    }
}
