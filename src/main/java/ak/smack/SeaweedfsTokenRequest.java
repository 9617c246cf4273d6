package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request to the file server for a token to upload files of a chat.
 */
public class SeaweedfsTokenRequest extends GarderexIQ {
    public static final String ELEMENT = "seaweedfstoken";

    static {
        register(ELEMENT, SeaweedfsTokenRequest::new);
    }

    private Garderex.GetSeaweedfsUploadTokenResponse mResponse;

    /** An answer, filled by the parser. */
    SeaweedfsTokenRequest() {
        super(ELEMENT);
    }

    public SeaweedfsTokenRequest(String fileName, long fileSize, Garderex.ChatType chatType, int fileNum) {
        super(ELEMENT);
        setRequest(Garderex.GetSeaweedfsUploadTokenRequest.newBuilder().setFileName(fileName).setFileSize(fileSize).setChatType(chatType).setFileNum(fileNum).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.GetSeaweedfsUploadTokenResponse.parseFrom(payload);
    }

    public Garderex.GetSeaweedfsUploadTokenResponse getmResponse() {
        return mResponse;
    }
}
