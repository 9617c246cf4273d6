package imserver;

import com.asim.protobuf.Garderex;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resetting a forgotten password with a code sent to the account's phone, over the app's own IQs:
 * resetpwdcode (phone) sends a code to the phone and answers its reqid; resetpwdverify (reqid,
 * code) checks the code; resetpwd (reqid, password) sets the account's new password once the code
 * was checked.
 */
final class ResetPasswordService {
    private static final long CODE_VALIDITY_MS = 10 * 60 * 1000L;

    private static final class Request {
        final String account;
        final String code;
        final long expiresAt = System.currentTimeMillis() + CODE_VALIDITY_MS;
        volatile boolean verified;

        Request(String account, String code) {
            this.account = account;
            this.code = code;
        }
    }

    private final ImServer server;
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    ResetPasswordService(ImServer server) {
        this.server = server;
    }

    private interface Step {
        Garderex.AccountResponse answer(Garderex.AccountRequest request);
    }

    void registerOn(ImServer server) {
        on("resetpwdcode", this::request);
        on("resetpwdverify", this::verify);
        on("resetpwd", this::reset);
    }

    private void on(String name, Step step) {
        server.registerIqHandler(GarderexService.NAMESPACE_PREFIX + name, r -> Base64.getEncoder().encodeToString(
                step.answer(Garderex.AccountRequest.parseFrom(Base64.getMimeDecoder().decode(r.text.trim()))).toByteArray()));
    }

    private Garderex.AccountResponse request(Garderex.AccountRequest q) {
        String account = server.accountWithPhone(q.getPhone());
        if (account == null) return answer(1, "No account has this phone number.", null);
        byte[] id = new byte[12];
        random.nextBytes(id);
        String reqid = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        requests.put(reqid, new Request(account, server.sms().send(q.getPhone())));
        return answer(0, "success", reqid);
    }

    private Garderex.AccountResponse verify(Garderex.AccountRequest q) {
        Request r = requests.get(q.getReqid());
        if (r == null || r.expiresAt < System.currentTimeMillis() || !r.code.equals(q.getCode())) {
            return answer(3, "The code is wrong or has expired.", null);
        }
        r.verified = true;
        return answer(0, "success", q.getReqid());
    }

    private Garderex.AccountResponse reset(Garderex.AccountRequest q) {
        Request r = requests.get(q.getReqid());
        if (r == null || !r.verified) return answer(1, "The code must be checked first.", null);
        if (q.getPassword().isEmpty()) return answer(1, "A password is needed.", null);
        requests.remove(q.getReqid());
        server.setPassword(r.account, q.getPassword());
        return answer(0, "success", null);
    }

    private static Garderex.AccountResponse answer(int code, String description, String reqid) {
        Garderex.AccountResponse.Builder b = Garderex.AccountResponse.newBuilder()
                .setResult(Garderex.OpBaseResult.newBuilder().setReturnCode(code).setDescription(description));
        if (reqid != null) b.setReqid(reqid);
        return b.build();
    }
}
