// Stand-in for the app's IM server: answers the app's own protocol (Garderex messages carried
// base64 in <NAME xmlns='urn:xmpp:garderex:NAME'>) from what it was sent and stored.
package imserver;

import com.asim.protobuf.Garderex;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GarderexService {
    public static final String NAMESPACE_PREFIX = "urn:xmpp:garderex:";
    private static final long DEFAULT_TOKEN_VALIDITY_MS = 60 * 60 * 1000L;

    /** An upload the server allowed: who may upload what, until when. */
    public static final class UploadGrant {
        public final String user;
        public final String bucket;
        public final String fileName;
        public final long expiresAt;

        UploadGrant(String user, String bucket, String fileName, long expiresAt) {
            this.user = user;
            this.bucket = bucket;
            this.fileName = fileName;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, UploadGrant> grants = new ConcurrentHashMap<>();

    void registerOn(ImServer server) {
        handle(server, "uploadtoken", (u, r) -> {
            Garderex.GetUploadToketRequest q = Garderex.GetUploadToketRequest.parseFrom(r);
            return tokenResponse(u, q.getBucket(), q.getFileName(), q.getValidityMillis());
        });
        handle(server, "qiniutoken", (u, r) -> {
            Garderex.GetFreeUploadTokenRequest q = Garderex.GetFreeUploadTokenRequest.parseFrom(r);
            return tokenResponse(u, q.getBucket(), q.getFileName(), q.getValidityMillis());
        });
        handle(server, "seaweedfstoken", (u, r) -> {
            Garderex.GetSeaweedfsUploadTokenRequest.parseFrom(r);
            return Garderex.GetSeaweedfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "seaweedfsfreetoken", (u, r) -> {
            Garderex.GetFreeSeaweedfsUploadTokenRequest.parseFrom(r);
            return Garderex.GetSeaweedfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "aliyunfstoken", (u, r) -> {
            Garderex.GetObjectUploadTokenRequest.parseFrom(r);
            return Garderex.GetAliyunfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "s3token", (u, r) -> {
            Garderex.GetObjectUploadTokenRequest.parseFrom(r);
            return Garderex.GetAWSUploadUrlResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
    }

    /** The upload a token allows, or null when it is unknown or has run out. */
    public UploadGrant grantOf(String token) {
        UploadGrant g = grants.get(token);
        return g == null || g.expiresAt < System.currentTimeMillis() ? null : g;
    }

    private byte[] tokenResponse(String user, String bucket, String fileName, long validityMillis) {
        String token = grant(user, bucket, fileName, validityMillis);
        return Garderex.GetUploadToketResponse.newBuilder().setResult(ok()).setUploadToken(token).build().toByteArray();
    }

    private String grant(String user, String bucket, String fileName, long validityMillis) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long validity = validityMillis > 0 ? validityMillis : DEFAULT_TOKEN_VALIDITY_MS;
        grants.put(token, new UploadGrant(user, bucket, fileName, System.currentTimeMillis() + validity));
        return token;
    }

    private static Garderex.OpBaseResult ok() {
        return Garderex.OpBaseResult.newBuilder().setReturnCode(0).build();
    }

    /** Answers a request of the given account (its bare JID). */
    private interface Handler {
        byte[] answer(String user, byte[] request) throws Exception;
    }

    private void handle(ImServer server, String name, Handler handler) {
        server.registerIqHandler(NAMESPACE_PREFIX + name, request -> {
            byte[] answer = handler.answer(request.fromBare, Base64.getMimeDecoder().decode(request.text.trim()));
            return Base64.getEncoder().encodeToString(answer);
        });
    }
}
