package ak.smack;

import com.asim.protobuf.Garderex;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Asks for the state of the user's account cancellation: whether it is applied for, why and
 * since when.
 */
public class QueryCancelUserIQ extends GarderexIQ {
    public static final String ELEMENT = "querycanceluser";

    static {
        register(ELEMENT, QueryCancelUserIQ::new);
    }

    private Garderex.QueryCancelUserResponse response;

    /** An answer, filled by the parser. */
    QueryCancelUserIQ() {
        super(ELEMENT);
    }

    public QueryCancelUserIQ(UserIqFromTo fromTo) {
        super(ELEMENT);
        setRequest(Garderex.QueryCancelUserRequest.getDefaultInstance(), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.QueryCancelUserResponse.parseFrom(payload);
    }

    public Garderex.QueryCancelUserResponse getmResponse() {
        return response;
    }

    /**
     * The code of the error the server answered with, in the numbers of XMPP's legacy errors
     * ("501" for a server that does not offer this); "" for an answer without error.
     */
    public String getErrorCode() {
        XMPPError error = getError();
        if (error == null) return "";
        switch (error.getCondition()) {
            case bad_request: return "400";
            case not_authorized: return "401";
            case forbidden: return "403";
            case item_not_found: return "404";
            case not_allowed: return "405";
            case not_acceptable: return "406";
            case registration_required: return "407";
            case conflict: return "409";
            case feature_not_implemented: return "501";
            case service_unavailable: return "503";
            case remote_server_timeout: return "504";
            default: return "500";
        }
    }
}
