/*
 * Sends the shared object upload request as a get IQ; the registered factory makes a new instance
 * for each answer, whose payload parseResponse decodes as a GetAWSUploadUrlResponse.
 */
package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request to S3-style object storage for an upload URL.
 */
public class S3TokenRequest extends GarderexIQ {
    public static final String ELEMENT = "s3token";

    static {
        register(ELEMENT, S3TokenRequest::new);
    }

    private Garderex.GetAWSUploadUrlResponse mResponse;

    /** An answer, filled by the parser. */
    S3TokenRequest() {
        super(ELEMENT);
    }

    public S3TokenRequest(String clientId, long fileSize, String transferType, Garderex.RecordType recordType, String requestType, Garderex.ChatType chatType, long gid, UserIqFromTo fromTo, int fileCount, boolean forceNew, String signature, boolean sensitive) {
        super(ELEMENT);
        // clientId fills the request's file name and sensitive its forceNew2 field; a null
        // signature becomes empty, and a null fromTo skips setting from and to.
        setRequest(ObjectUploadRequests.objectRequest(clientId, fileSize, transferType, recordType, requestType, chatType, gid, fileCount, forceNew, signature, sensitive), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.GetAWSUploadUrlResponse.parseFrom(payload);
    }

    public Garderex.GetAWSUploadUrlResponse getmResponse() {
        return mResponse;
    }
}
