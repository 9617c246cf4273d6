package imserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app server's workflows over HTTP (the account is the "username" header): the workflow
 * definitions (GET app/workflow/define), approvals started from one (POST app/workflow/create,
 * with the approvers in its data), each approver's accept, reject (with a reason) or forward in
 * turn (POST app/workflow/operate and stepoperate), and the lists of approvals by type
 * (GET app/workflow/list: processing, processed, created), each with its operations so far
 * ("oprecord"). The approver whose turn it is, and the author of a decided approval, get a notice
 * from the workflow notifier.
 */
public final class WorkflowService {
    /** One approval: its definition, author, data, approvers in turn and who has acted. */
    static final class Approval {
        final String id;
        final String defineId;
        final String author;
        final JSONObject data;
        final List<String> approvers = new ArrayList<>();
        final List<String> done = new ArrayList<>();
        /** Each operation in turn: operator, operate, reason, operatetime and the next operator. */
        final JSONArray records = new JSONArray();
        int step;
        String status = "processing";
        long updated = System.currentTimeMillis();

        Approval(String id, String defineId, String author, JSONObject data) {
            this.id = id;
            this.defineId = defineId;
            this.author = author;
            this.data = data;
        }
    }

    private final List<JSONObject> definitions = new ArrayList<>();
    private final Map<String, Approval> approvals = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final FileService notices;

    WorkflowService(FileService notices) {
        this.notices = notices;
    }

    /** Adds a workflow definition as the server keeps it (id, name, fields, approvetype, ...). */
    public synchronized void addDefinition(String json) {
        definitions.add(JSON.parseObject(json));
    }

    /** The approval's status ("processing", "accepted", "rejected"), or null. */
    public synchronized String statusOf(String id) {
        Approval a = approvals.get(id);
        return a == null ? null : a.status;
    }

    void register(HttpServer s) {
        s.createContext("/app/workflow/define", ex -> serve(ex, this::define));
        s.createContext("/app/workflow/create", ex -> serve(ex, this::create));
        s.createContext("/app/workflow/operate", ex -> serve(ex, this::operate));
        s.createContext("/app/workflow/stepoperate", ex -> serve(ex, this::operate));
        s.createContext("/app/workflow/list", ex -> serve(ex, this::list));
    }

    private interface Handler {
        JSONObject handle(String user, Map<String, String> params);
    }

    private synchronized JSONObject define(String user, Map<String, String> q) {
        JSONArray list = new JSONArray();
        list.addAll(definitions);
        String md5 = md5(list.toJSONString());
        JSONObject r = new JSONObject();
        r.put("return_code", 0);
        r.put("result_md5", md5);
        r.put("is_same", md5.equals(q.get("md5")));
        r.put("workflowdefinelist", list);
        return r;
    }

    private synchronized JSONObject create(String user, Map<String, String> q) {
        String defineId = q.get("workflowdefineid");
        boolean known = false;
        for (JSONObject d : definitions) known |= d.getString("id").equals(defineId);
        if (!known) return result(404, "No such workflow");
        JSONObject data = JSON.parseObject(q.getOrDefault("data", "{}"));
        Approval a = new Approval("wf" + ids.getAndIncrement(), defineId, user, data);
        // a form's user field sends many approvers as a list, one as a plain name
        Object approvers = data.containsKey("approvers") ? data.get("approvers") : data.get("approver");
        if (approvers instanceof JSONArray) {
            for (Object o : (JSONArray) approvers) a.approvers.add(String.valueOf(o).split("@")[0]);
        } else if (approvers != null) {
            a.approvers.add(String.valueOf(approvers).split("@")[0]);
        }
        if (a.approvers.isEmpty()) return result(400, "An approval needs an approver");
        approvals.put(a.id, a);
        record(a, user, "create", "");
        notify(a, a.approvers.get(0));
        JSONObject r = result(0, "");
        r.put("workflowId", a.id);
        return r;
    }

    private synchronized JSONObject operate(String user, Map<String, String> q) {
        Approval a = approvals.get(q.get("workflowid"));
        if (a == null) return result(404, "No such approval");
        if (!"processing".equals(a.status) || !user.equals(a.approvers.get(a.step))) {
            return result(403, "This approval is not waiting for you");
        }
        String reason = q.getOrDefault("reason", "").trim();
        switch (q.getOrDefault("operate", "")) {
            case "accept":
                a.done.add(user);
                a.step++;
                if (a.step == a.approvers.size()) a.status = "accepted";
                break;
            case "reject":
                if (reason.isEmpty()) return result(400, "A rejection needs a reason");
                a.done.add(user);
                a.status = "rejected";
                break;
            case "forward":
                String next = q.getOrDefault("nextoperator", "");
                if (next.isEmpty()) return result(400, "Forward to whom?");
                a.done.add(user);
                a.approvers.set(a.step, next);
                break;
            default:
                return result(400, "Unknown operation");
        }
        a.updated = System.currentTimeMillis();
        record(a, user, q.get("operate"), reason);
        notify(a, "processing".equals(a.status) ? a.approvers.get(a.step) : a.author);
        return result(0, "");
    }

    private synchronized JSONObject list(String user, Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        List<Approval> found = new ArrayList<>();
        for (Approval a : approvals.values()) {
            boolean match = "processing".equals(type) ? "processing".equals(a.status) && user.equals(a.approvers.get(a.step))
                    : "processed".equals(type) ? a.done.contains(user)
                    : "created".equals(type) && user.equals(a.author);
            if (match) found.add(0, a);
        }
        int start = Math.max(0, parseInt(q.get("start"), 0));
        int count = Math.max(1, parseInt(q.get("count"), 20));
        JSONArray page = new JSONArray();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = start; i < found.size() && i < start + count; i++) {
            Approval a = found.get(i);
            JSONObject o = new JSONObject();
            o.put("workflowid", a.id);
            o.put("workflowdefineid", a.defineId);
            o.put("author", a.author);
            o.put("status", a.status);
            o.put("updateTime", time.format(new Date(a.updated)));
            o.put("data", a.data);
            o.put("oprecord", a.records);
            page.add(o);
        }
        JSONObject r = result(0, "");
        r.put("total", found.size());
        r.put("workflowlist", page);
        return r;
    }

    /** Records an operation on the approval, with whose turn it is next (no one once it is decided). */
    private static void record(Approval a, String operator, String operate, String reason) {
        JSONObject r = new JSONObject();
        r.put("operator", operator);
        r.put("operate", operate);
        r.put("reason", reason);
        r.put("operatetime", String.valueOf(a.updated));
        r.put("nextoperator", "processing".equals(a.status) ? a.approvers.get(a.step) : "");
        a.records.add(r);
    }

    /** The notice about the approval, as the notifier sends it to the account. */
    private void notify(Approval a, String to) {
        JSONObject o = new JSONObject();
        o.put("workflowid", a.id);
        o.put("workflowdefineid", a.defineId);
        o.put("author", a.author);
        o.put("status", a.status);
        o.put("data", a.data);
        notices.notice("notification_workflow", to, o.toJSONString());
    }

    private static JSONObject result(int code, String description) {
        JSONObject r = new JSONObject();
        r.put("returnCode", code);
        r.put("description", description);
        return r;
    }

    private static void serve(HttpExchange ex, Handler handler) throws IOException {
        try {
            String user = ex.getRequestHeaders().getFirst("username");
            byte[] body;
            int code = 200;
            if (user == null || user.isEmpty()) {
                code = 401;
                body = new byte[0];
            } else {
                Map<String, String> params = FileService.query(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) {
                    params.putAll(FileService.form(ex));
                }
                body = handler.handle(user, params).toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
