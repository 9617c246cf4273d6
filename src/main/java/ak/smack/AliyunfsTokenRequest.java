/*
 * An IQ of the GarderexIQ family asking object storage for an upload token. The public constructor
 * builds its request through ObjectUploadRequests, and the static block hands register the element
 * name with a factory for the no-argument constructor. The answer is decoded by parseResponse.
 */
package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request to object storage for an upload token.
 */
public class AliyunfsTokenRequest extends GarderexIQ {
    public static final String ELEMENT = "aliyunfstoken";

    static {
        register(ELEMENT, AliyunfsTokenRequest::new);
    }

    private Garderex.GetAliyunfsUploadTokenResponse mResponse;

    /** An answer, filled by the parser. */
    AliyunfsTokenRequest() {
        super(ELEMENT);
    }

    public AliyunfsTokenRequest(String fileName, long fileSize, String transferType, Garderex.RecordType recordType, String requestType, Garderex.ChatType chatType, long gid, UserIqFromTo fromTo, int fileCount, boolean forceNew, String signature, boolean forceNew2) {
        super(ELEMENT);
        setRequest(ObjectUploadRequests.objectRequest(fileName, fileSize, transferType, recordType, requestType, chatType, gid, fileCount, forceNew, signature, forceNew2), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        // The payload is decoded as a protobuf message; a malformed payload throws, leaving
        // mResponse unset.
        mResponse = Garderex.GetAliyunfsUploadTokenResponse.parseFrom(payload);
    }

    public Garderex.GetAliyunfsUploadTokenResponse getmResponse() {
        return mResponse;
    }
}
