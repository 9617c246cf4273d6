/*
 * Builds the upload-token request as a Garderex protobuf message and keeps the server's answer as
 * a GetUploadToketResponse. The static block registers the package-private constructor under the
 * "uploadtoken" element, and an instance made that way gets its result through parseResponse,
 * which getmResponse then returns.
 */
package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * A request for a token to upload a file of a chat.
 */
public class UploadTokenRequest extends GarderexIQ {
    public static final String ELEMENT = "uploadtoken";

    static {
        register(ELEMENT, UploadTokenRequest::new);
    }

    private Garderex.GetUploadToketResponse mResponse;

    /** An answer, filled by the parser. */
    UploadTokenRequest() {
        super(ELEMENT);
    }

    public UploadTokenRequest(long validityMillis, String fileBucket, String fileName, Garderex.ChatType chatType, long fileLength, UserIqFromTo fromTo, boolean requestPermission, String peer, int fileNum) {
        super(ELEMENT);
        // Every argument goes into the builder as given, with no substitution of "" for null;
        // generated protobuf setters reject null, so fileBucket, fileName, chatType and peer must
        // be non-null; fromTo goes to setRequest with the message.
        setRequest(Garderex.GetUploadToketRequest.newBuilder().setValidityMillis(validityMillis).setBucket(fileBucket).setFileName(fileName)
                .setChatType(chatType).setFileLength(fileLength).setRequestPermission(requestPermission).setPeer(peer).setFileNum(fileNum).build(), fromTo);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        mResponse = Garderex.GetUploadToketResponse.parseFrom(payload);
    }

    public Garderex.GetUploadToketResponse getmResponse() {
        // Null until parseResponse has run on this instance.
        return mResponse;
    }
}
