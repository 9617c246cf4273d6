package ak.smack;

import ak.im.module.SecurityPhone;

import com.asim.protobuf.Garderex;

/**
 * Binds or unbinds the user's security phone in two steps: ask for a code to be sent (the answer
 * carries its request id), then submit the code with that request id. A request with a phone
 * binds it; one without unbinds the phone. The server refuses with an error whose text is JSON
 * with a "description".
 */
public class SecurityPhoneIQ extends GarderexIQ {
    public static final String ELEMENT = "securityphone";

    static {
        register(ELEMENT, SecurityPhoneIQ::new);
    }

    private Garderex.SecurityPhoneResponse response;
    private String phone;

    /** An answer, filled by the parser. */
    SecurityPhoneIQ() {
        super(ELEMENT);
    }

    /** Unbinds the security phone of the user (its JID): asks for a code, or submits it. */
    public SecurityPhoneIQ(String jid, String smsCode, String reqId, boolean requestCode) {
        this(jid, null, smsCode, reqId, requestCode);
    }

    /** Binds the phone as the security phone of the user (its JID): asks for a code, or submits it. */
    public SecurityPhoneIQ(String jid, String phone, String smsCode, String reqId, boolean requestCode) {
        super(ELEMENT);
        Garderex.SecurityPhoneRequest.Builder b = Garderex.SecurityPhoneRequest.newBuilder().setRequestCode(requestCode);
        this.phone = phone;
        if (phone != null) b.setPhone(phone);
        if (smsCode != null) b.setSmsCode(smsCode);
        if (reqId != null) b.setReqid(reqId);
        setRequest(b.build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.SecurityPhoneResponse.parseFrom(payload);
    }

    public boolean isSuccess() {
        return response != null && response.getResult().getReturnCode() == 0;
    }

    /** The request id of a code that was sent. */
    public String getResult_reqId() {
        return response == null ? null : response.getReqid();
    }

    /** The phone of a code request and the request id its code is checked against. */
    public SecurityPhone getSecurityPhone() {
        String p = response != null && response.hasPhone() ? response.getPhone() : phone;
        return new SecurityPhone(getResult_reqId(), p);
    }

    /** After a bind or unbind, the new version code of the user's private settings. */
    public long getVersionCode() {
        return response == null ? 0 : response.getVersioncode();
    }

    public Garderex.SecurityPhoneResponse getmResponse() {
        return response;
    }
}
