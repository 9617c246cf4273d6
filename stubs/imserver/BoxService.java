package imserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The box (an own server) over the file store's HTTP: GET /app/boxtalk/checkmaster?account=..
 * answers whether the account is the box's master, the one set with setMaster.
 */
public final class BoxService {
    private volatile String master;

    public void setMaster(String account) {
        master = account;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String account = "";
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("account=")) account = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        String json;
        int code = 200;
        if (path.endsWith("/checkmaster")) {
            json = account.equals(master) ? "{\"return_code\":0,\"description\":\"ok\"}"
                    : "{\"return_code\":1,\"description\":\"" + account + " is not the master of this box\"}";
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
