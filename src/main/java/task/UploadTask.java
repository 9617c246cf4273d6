package task;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Garderex;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads files (such as an avatar's original and thumbnail) to the app server's file store, one
 * after the other in the background: each with an upload token from the server, then as the
 * body of a POST to the server's "upload" page. Each stored file is reported with the tag
 * "numorder_N" (N from 1, in the order given) and the address the server answers.
 */
public class UploadTask {
    private static final String TAG = "UploadTask";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "upload-task");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final Uri[] uris;
    private final UploadCallback callback;
    private final Garderex.ChatType chatType;
    private final boolean isPublic;

    public UploadTask(Context context, Uri[] uris, UploadCallback callback, Garderex.ChatType chatType, boolean isPublic) {
        this.context = context.getApplicationContext();
        this.uris = uris;
        this.callback = callback;
        this.chatType = chatType;
        this.isPublic = isPublic;
    }

    public void exec() {
        EXECUTOR.execute(this::run);
    }

    private void run() {
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            try {
                byte[] data = read(uri);
                String name = uri.getLastPathSegment() == null ? "file" + i : uri.getLastPathSegment();
                String token = TokenManager.getSingleton().getUploadToken(name, chatType, data.length, false, "", uris.length);
                if (token == null) throw new IllegalStateException("no upload token for " + name);
                String url = post(name, token, data, i);
                callback.onSuccess("numorder_" + (i + 1), url);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                callback.onFailure(e);
            }
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new IllegalArgumentException("cannot read " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Posts the file; the address of the stored file, from the answer's "url". */
    private String post(String name, String token, byte[] data, int index) throws Exception {
        String page = AppConfigManager.getInstance().webPage("upload") + "?token=" + URLEncoder.encode(token, "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&public=" + isPublic;
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(data.length);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = c.getOutputStream()) {
                int off = 0;
                while (off < data.length) {
                    int n = Math.min(8192, data.length - off);
                    out.write(data, off, n);
                    off += n;
                    callback.onProcess(off, data.length);
                }
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IllegalStateException("upload refused: HTTP " + code);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                JSONObject answer = new JSONObject(out.toString("UTF-8"));
                Log.i(TAG, "uploaded " + name + " as " + answer.optString("key"));
                return answer.getString("url");
            }
        } finally {
            c.disconnect();
        }
    }
}
