package imserver;

import com.sun.net.httpserver.HttpServer;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resetting a forgotten password with a code sent to the account's phone, over the app server's
 * HTTP forms (one who forgot the password can't log in): POST /app/reset_pwd_req (phonenumber)
 * sends a code to the phone and answers its reqid; POST /app/reset_pwd_verify_smscode (reqid,
 * smscode) checks the code; POST /app/reset_pwd_submit (reqid, password) sets the account's new
 * password once the code was checked. Answers are those of SignUpService.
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

    void register(HttpServer http) {
        http.createContext("/app/reset_pwd_req", ex -> SignUpService.serve(ex, this::request));
        http.createContext("/app/reset_pwd_verify_smscode", ex -> SignUpService.serve(ex, this::verify));
        http.createContext("/app/reset_pwd_submit", ex -> SignUpService.serve(ex, this::reset));
    }

    private String request(Map<String, String> q) {
        String phone = q.getOrDefault("phonenumber", "");
        String account = server.accountWithPhone(phone);
        if (account == null) return SignUpService.json(1, "No account has this phone number.", null);
        byte[] id = new byte[12];
        random.nextBytes(id);
        String reqid = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        requests.put(reqid, new Request(account, server.sms().send(phone)));
        return SignUpService.json(0, "success", reqid);
    }

    private String verify(Map<String, String> q) {
        Request r = requests.get(q.getOrDefault("reqid", ""));
        if (r == null || r.expiresAt < System.currentTimeMillis() || !r.code.equals(q.get("smscode"))) {
            return SignUpService.json(3, "The code is wrong or has expired.", null);
        }
        r.verified = true;
        return SignUpService.json(0, "success", q.get("reqid"));
    }

    private String reset(Map<String, String> q) {
        Request r = requests.get(q.getOrDefault("reqid", ""));
        if (r == null || !r.verified) return SignUpService.json(1, "The code must be checked first.", null);
        String password = q.getOrDefault("password", "");
        if (password.isEmpty()) return SignUpService.json(1, "A password is needed.", null);
        requests.remove(q.get("reqid"));
        server.setPassword(r.account, password);
        return SignUpService.json(0, "success", null);
    }
}
