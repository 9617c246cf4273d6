package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request to the file server for a token to upload a file that belongs to no chat.
 */
public class SeaweedfsFreeTokenRequest extends GarderexIQ {
    public static final String ELEMENT = "seaweedfsfreetoken";

    static {
        register(ELEMENT, SeaweedfsFreeTokenRequest::new);
    }

    private Garderex.GetSeaweedfsUploadTokenResponse mResponse;

    /** An answer, filled by the parser. */
    SeaweedfsFreeTokenRequest() {
        super(ELEMENT);
    }

    public SeaweedfsFreeTokenRequest(Garderex.RecordType recordType, long fileSize, UserIqFromTo fromTo, boolean logRequest) {
        super(ELEMENT);
        setRequest(Garderex.GetFreeSeaweedfsUploadTokenRequest.newBuilder().setRecordType(recordType).setFileSize(fileSize).setLogRequest(logRequest).build(), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.GetSeaweedfsUploadTokenResponse.parseFrom(payload);
    }

    public Garderex.GetSeaweedfsUploadTokenResponse getmResponse() {
        return mResponse;
    }
}
