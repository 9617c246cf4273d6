package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Checks a multi-factor code against the request it was sent for; the answer carries the token.
 */
public class MfaVerifyIQ extends GarderexIQ {
    public static final String ELEMENT = "mfaverify";

    static {
        register(ELEMENT, MfaVerifyIQ::new);
    }

    private Garderex.MFAVerifyCodeResponse response;

    /** An answer, filled by the parser. */
    MfaVerifyIQ() {
        super(ELEMENT);
    }

    public MfaVerifyIQ(String reqid, String code) {
        super(ELEMENT);
        setRequest(Garderex.MFAVerifyCodeRequest.newBuilder().setReqid(reqid == null ? "" : reqid).setCode(code == null ? "" : code).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.MFAVerifyCodeResponse.parseFrom(payload);
    }

    public Garderex.MFAVerifyCodeResponse getMResponse() {
        return response;
    }
}
