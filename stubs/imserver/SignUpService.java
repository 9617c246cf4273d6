package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signing up over the app server's HTTP forms: POST /app/register_req (phone, and an e-mail address
 * to sign up by e-mail) sends a code to the phone, or mails it to the address, and answers its reqid; POST /app/register_verify_smscode (reqid, smscode) checks the code (a mailed one always, one sent by SMS when "sms_service" is on);
 * POST /app/register_submit (reqid, username, password, nickname) creates the account once the
 * code was checked. Answers are {"return_code", "description", "reqid"}. Where the server takes no
 * sign-up, one applies for an account: GET /app/applyuser?phonenumber= sends a code to the phone
 * as register_req does, and POST /app/applyuser (multipart: reqid, smscode, password, name, sex,
 * group, id_card, remark and three "Filedata" photos of the papers) keeps the application; the
 * code is checked when the server's SMS service ("sms_service") is on, as the app sends it only
 * then. That answer is {"returnCode", "description"}. GET /app/queryapply?phone=&id_card= lists the
 * applications kept for that phone and identity number: name, group, time and status (0: waiting).
 */
final class SignUpService {
    private static final long CODE_VALIDITY_MS = 10 * 60 * 1000L;

    private static final class Request {
        final String phone;
        final String code;
        final long expiresAt;
        final boolean mailed;
        boolean verified;

        Request(String phone, String code) {
            this(phone, code, false);
        }

        Request(String phone, String code, boolean mailed) {
            this.phone = phone;
            this.code = code;
            this.mailed = mailed;
            this.expiresAt = System.currentTimeMillis() + CODE_VALIDITY_MS;
        }
    }

    private final ImServer server;
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    SignUpService(ImServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/app/register_req", ex -> serve(ex, this::request));
        http.createContext("/app/register_verify_smscode", ex -> serve(ex, this::verify));
        http.createContext("/app/register_submit", ex -> serve(ex, this::submit));
        http.createContext("/app/applyuser", this::apply);
        http.createContext("/app/queryapply", this::queryApply);
    }

    /** The applications kept for the phone and identity number: {"applyItems": [{}, ...]}, one item each. */
    private void queryApply(HttpExchange ex) throws IOException {
        Map<String, String> q = FileService.query(ex.getRequestURI().getRawQuery());
        List<String> items = new ArrayList<>();
        for (Map<String, String> a : applications) {
            if (a.get("phone").equals(q.get("phone")) && a.get("id_card").equals(q.get("id_card"))) {
                // what the server keeps of it; the stand-in reviews none, so each one waits (status 0)
                com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
                item.put("name", a.get("name"));
                item.put("group", a.getOrDefault("group", ""));
                item.put("time", Long.parseLong(a.get("time")));
                item.put("status", 0);
                items.add(item.toJSONString());
            }
        }
        reply(ex, "{\"applyItems\":[" + String.join(",", items) + "]}");
    }

    /** The applications kept: each one's fields, its "phone" and its "photos" (their keys in the file store). */
    private final List<Map<String, String>> applications = new CopyOnWriteArrayList<>();

    List<Map<String, String>> applications() {
        return applications;
    }

    private void apply(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String phone = FileService.query(ex.getRequestURI().getRawQuery()).getOrDefault("phonenumber", "");
            reply(ex, request(Map.of("phone", phone)));
            return;
        }
        try {
            Map<String, String> form = new HashMap<>();
            List<String[]> photos = new ArrayList<>();
            for (String[] part : FileService.multipart(ex)) {
                if ("Filedata".equals(part[0])) photos.add(part);
                else form.put(part[0], FileService.utf8(part[2]));
            }
            Request r = requests.get(form.getOrDefault("reqid", ""));
            boolean sms = "true".equals(server.garderex().getSetting("sms_service"));
            if (r == null || r.expiresAt < System.currentTimeMillis() || sms && !r.code.equals(form.get("smscode"))) {
                FileService.restful(ex, 1, "The code is wrong or has expired.");
            } else if (photos.size() < 3 || form.getOrDefault("name", "").isEmpty() || form.getOrDefault("id_card", "").isEmpty()) {
                FileService.restful(ex, 1, "An application needs a name, an identity number and the photos of the papers.");
            } else {
                requests.remove(form.get("reqid"));
                List<String> keys = new ArrayList<>();
                for (String[] photo : photos) keys.add("applications/" + server.files().keep("applications/", photo));
                form.put("phone", r.phone);
                form.put("photos", String.join(",", keys));
                form.put("time", Long.toString(System.currentTimeMillis()));
                applications.add(form);
                FileService.restful(ex, 0, "success");
            }
        } finally {
            ex.close();
        }
    }

    interface Step {
        String answer(Map<String, String> form);
    }

    private String request(Map<String, String> form) {
        String phone = form.getOrDefault("phone", "");
        if (phone.isEmpty()) return json(1, "a phone number is needed", null);
        if (server.hasPhone(phone)) return json(1, "sign_up_user_exist", null);
        byte[] id = new byte[12];
        random.nextBytes(id);
        String reqid = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        String email = form.getOrDefault("email", "");
        requests.put(reqid, email.isEmpty() ? new Request(phone, server.sms().send(phone)) : new Request(phone, server.mail().send(email), true));
        return json(0, "success", reqid);
    }

    private String verify(Map<String, String> form) {
        Request r = requests.get(form.getOrDefault("reqid", ""));
        boolean sms = "true".equals(server.garderex().getSetting("sms_service")); // without it the app sends a fixed code
        if (r == null || r.expiresAt < System.currentTimeMillis() || (sms || r.mailed) && !r.code.equals(form.get("smscode"))) {
            return json(1, "The code is wrong or has expired.", null);
        }
        r.verified = true;
        return json(0, "success", null);
    }

    private String submit(Map<String, String> form) {
        Request r = requests.get(form.getOrDefault("reqid", ""));
        if (r == null || !r.verified) return json(1, "The code must be checked first.", null);
        String name = form.getOrDefault("username", "");
        // the box's sign-up names no account: the account is named after the phone's digits
        if (name.isEmpty()) name = r.phone.replaceAll("[^0-9]", "");
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) return json(1, "A name and a password are needed.", null);
        if (!server.addNewAccount(name, password)) return json(1, "sign_up_user_exist", null);
        requests.remove(form.get("reqid"));
        server.garderex().setPhone(name, r.phone);
        String nickname = form.getOrDefault("nickname", "");
        if (!nickname.isEmpty()) server.garderex().setPublicField(name, 2, nickname);
        return json(0, "success", null);
    }

    static String json(int code, String description, String reqid) {
        return "{\"return_code\":" + code + ",\"description\":\"" + description.replace("\"", "'") + "\""
                + (reqid == null ? "" : ",\"reqid\":\"" + reqid + "\"") + "}";
    }

    static void serve(HttpExchange ex, Step step) throws IOException {
        try {
            String answer;
            if (!"POST".equals(ex.getRequestMethod())) {
                answer = json(1, "POST only", null);
            } else {
                answer = step.answer(FileService.form(ex));
            }
            reply(ex, answer);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, String answer) throws IOException {
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
