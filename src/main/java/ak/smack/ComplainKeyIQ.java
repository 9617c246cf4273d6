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

    private Garderex.ComplainKeyResponse response;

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
        response = Garderex.ComplainKeyResponse.parseFrom(payload);
    }

    public Garderex.ComplainKeyResponse getmResponse() {
        return response;
    }
}
