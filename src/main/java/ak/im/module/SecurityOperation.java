package ak.im.module;

import ak.smack.GarderexIQ;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;

/**
 * The check that allows resetting the Bluetooth key or its passcode without it, in two steps:
 * ask for codes to be sent to the security phone and the registered phone (the answer carries
 * the request id), then submit both codes with that request id. The server refuses with an
 * error whose text is JSON with a "description".
 */
public class SecurityOperation extends GarderexIQ {
    public static final String ELEMENT = "securityoperation";

    static {
        register(ELEMENT, SecurityOperation::new);
    }

    private Garderex.SecurityOperationResponse response;

    /** An answer, filled by the parser. */
    SecurityOperation() {
        super(ELEMENT);
    }

    /** Asks for the codes of the operation to be sent. */
    public SecurityOperation(String operation) {
        super(ELEMENT);
        setRequest(Garderex.SecurityOperationRequest.newBuilder().setOperation(operation).build(), null);
    }

    /** Submits the code of the security phone and that of the registered phone. */
    public SecurityOperation(String secCode, String regCode, String reqId) {
        super(ELEMENT);
        setRequest(Garderex.SecurityOperationRequest.newBuilder().setSecCode(secCode == null ? "" : secCode)
                .setRegCode(regCode == null ? "" : regCode).setReqid(reqId == null ? "" : reqId).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.SecurityOperationResponse.parseFrom(payload);
    }

    /** The request id of the codes that were sent. */
    public String getReqId() {
        return response == null ? null : response.getReqid();
    }

    public boolean isSuccess() {
        return response != null && response.getResult().getReturnCode() == 0;
    }

    /** Whether the server gave a request id to submit the codes with. */
    public static boolean checkReqid(String reqId) {
        return !TextUtils.isEmpty(reqId);
    }

    /** The server's reason for a refusal. */
    public static class Error {
        private final String description;

        public Error(String description) {
            this.description = description;
        }

        /** Reads the refusal's JSON ({"description": ...}); a text that is not JSON is the description. */
        public static Error parseJson(String text) {
            if (TextUtils.isEmpty(text)) return new Error(null);
            try {
                JSONObject o = JSON.parseObject(text);
                return new Error(o == null ? null : o.getString("description"));
            } catch (Exception e) {
                return new Error(text);
            }
        }

        public String getDescription() {
            return description;
        }
    }
}
