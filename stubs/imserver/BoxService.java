package imserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The box (an own server) over the file store's HTTP: GET /app/boxtalk/checkmaster?account=..
 * answers whether what the screens send there (the master's password) is the one set with
 * setMaster; POST /app/boxtalk/member/add, /member/list and /member/cancel add the members the box
 * manages, list them and remove one (by username). GET /discover?key=ID is the box found on the
 * network: it answers with its id (set with setId) and whether it is online on the box network.
 * GET /app/boxtalk/otherbox/requests and /records list the other boxes that asked this box and the
 * requests this box made (addRequest); POST /otherbox/clearreq clears those records (by
 * server_id, or "all").
 */
public final class BoxService {
    private volatile String master;
    private volatile String id = "";
    private volatile boolean online;
    private final List<Map<String, Object>> members = new CopyOnWriteArrayList<>();
    /** The other boxes that asked to be friends of this box, and this box's own requests to others. */
    private final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> records = new CopyOnWriteArrayList<>();

    /** The box's id, by which a search finds it. */
    public void setId(String id) {
        this.id = id;
    }

    /** Whether the box is online on the box network. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    String getId() {
        return id;
    }

    boolean isOnline() {
        return online;
    }

    public void setMaster(String password) {
        master = password;
    }

    /** Another box, by its id, asks to be a friend of this box (or, mine, this box asked it). */
    public void addRequest(String serverId, boolean mine) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("server_id", serverId);
        r.put("status", mine ? "applying" : "pending"); // as the list tells them apart: this box's own, or one to answer
        r.put("allow_self_add_friend", true);
        r.put("allow_other_add_friend", true);
        (mine ? records : requests).add(r);
    }

    /** The members added to the box, in order. */
    public List<Map<String, Object>> getMembers() {
        return members;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String account = "";
        String key = "";
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("account=")) account = URLDecoder.decode(pair.substring(8), "UTF-8");
                if (pair.startsWith("key=")) key = URLDecoder.decode(pair.substring(4), "UTF-8");
            }
        }
        String json;
        int code = 200;
        if (path.equals("/discover")) {
            if (id.isEmpty() || (!key.isEmpty() && !key.equalsIgnoreCase(id))) {
                json = "{\"return_code\":404,\"description\":\"no box " + key + "\"}";
            } else {
                json = "{\"return_code\":0,\"description\":\"ok\",\"return_ob\":{\"server_id\":\"" + id
                        + "\",\"network_type\":\"boxnet\",\"server_net_info\":{\"boxnet_ip\":\"127.0.0.1\","
                        + "\"online_status\":\"" + (online ? "online" : "offline") + "\"}}}";
            }
        } else if (path.endsWith("/checkmaster")) {
            json = account.equals(master) ? "{\"return_code\":0,\"description\":\"ok\"}"
                    : "{\"return_code\":1,\"description\":\"not the master of this box\"}";
        } else if (path.endsWith("/member/add")) {
            Map<String, String> f = FileService.form(ex);
            String akeyid = f.getOrDefault("akeyid", "");
            if (members.stream().anyMatch(m -> akeyid.equals(m.get("akeyid")))) {
                json = "{\"return_code\":1,\"errorfield\":\"akeyid\",\"description\":\"" + akeyid + " is taken\"}";
            } else {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("username", akeyid);
                m.put("nickname", f.getOrDefault("name", ""));
                m.put("akeyid", akeyid);
                m.put("creationdate", System.currentTimeMillis());
                m.put("register_type", "box");
                members.add(m);
                json = "{\"return_code\":0,\"description\":\"ok\"}";
            }
        } else if (path.endsWith("/member/cancel")) {
            String username = FileService.form(ex).getOrDefault("username", "");
            boolean removed = members.removeIf(m -> username.equals(m.get("username")));
            json = removed ? "{\"return_code\":0,\"description\":\"ok\"}"
                    : "{\"return_code\":1,\"description\":\"no member " + username + "\"}";
        } else if (path.endsWith("/member/list")) {
            Map<String, String> f = FileService.form(ex);
            int len = Integer.parseInt(f.getOrDefault("len", "10"));
            int from = Math.min(members.size(), Integer.parseInt(f.getOrDefault("index", "0")) * len);
            List<Map<String, Object>> page = members.subList(from, Math.min(members.size(), from + len));
            json = "{\"return_code\":0,\"description\":\"ok\",\"totalCount\":" + members.size()
                    + ",\"user_list\":" + new com.google.gson.Gson().toJson(page) + "}";
        } else if (path.endsWith("/otherbox/requests") || path.endsWith("/otherbox/records")) {
            json = "{\"returnCode\":0,\"description\":\"ok\",\"list\":"
                    + new com.google.gson.Gson().toJson(path.endsWith("/requests") ? requests : records) + "}";
        } else if (path.endsWith("/otherbox/clearreq")) {
            String which = FileService.form(ex).getOrDefault("server_id", "");
            records.removeIf(r -> "all".equals(which) || which.equals(r.get("server_id")));
            json = "{\"returnCode\":0,\"description\":\"ok\"}";
        } else {
            code = 404;
            json = "{\"return_code\":404,\"description\":\"no such request\"}";
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
        ex.close();
    }
}
