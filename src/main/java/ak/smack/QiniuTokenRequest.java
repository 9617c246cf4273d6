/*
 * Sends a GetFreeUploadTokenRequest as a get IQ and decodes the answer as a
 * GetUploadToketResponse. The static block registers the no-argument constructor as the factory,
 * so each answer arrives in a new instance, and getmResponse is read from the returned stanza.
 */
package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request for a token to upload a file that belongs to no chat.
 */
public class QiniuTokenRequest extends GarderexIQ {
    public static final String ELEMENT = "qiniutoken";

    static {
        register(ELEMENT, QiniuTokenRequest::new);
    }

    private Garderex.GetUploadToketResponse mResponse;

    /** An answer, filled by the parser. */
    QiniuTokenRequest() {
        super(ELEMENT);
    }

    /**
     * fromTo may be null, and setRequest then skips setting from and to; fileBucket and fileName
     * get no null check, so a null one makes its builder setter throw.
     */
    public QiniuTokenRequest(long validityMillis, String fileBucket, Garderex.RecordType recordType, long fileLength, UserIqFromTo fromTo, boolean mgrRequest, String fileName, boolean requestPermission) {
        super(ELEMENT);
        setRequest(Garderex.GetFreeUploadTokenRequest.newBuilder().setValidityMillis(validityMillis).setBucket(fileBucket).setRecordType(recordType)
                .setFileLength(fileLength).setMgrRequest(mgrRequest).setFileName(fileName).setRequestPermission(requestPermission).build(), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.GetUploadToketResponse.parseFrom(payload);
    }

    public Garderex.GetUploadToketResponse getmResponse() {
        return mResponse;
    }
}
