package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Asks for the key that decrypts the content of complaints.
 */
public class ComplainKeyIQ extends GarderexIQ {
    public static final String ELEMENT = "complainkey";

    static {
        register(ELEMENT, ComplainKeyIQ::new);
    }

    /** The answer, once parsed. */
    public Garderex.ComplainKeyResponse mResponse;

    /** An answer, filled by the parser. */
    ComplainKeyIQ() {
        super(ELEMENT);
    }

    public ComplainKeyIQ(String id) {
        super(ELEMENT);
        setRequest(Garderex.ComplainKeyRequest.newBuilder().setId(id == null ? "" : id).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.ComplainKeyResponse.parseFrom(payload);
    }

    public Garderex.ComplainKeyResponse getmResponse() {
        return mResponse;
    }
}
