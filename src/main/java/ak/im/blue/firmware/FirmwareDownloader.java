/*
 * Downloads a firmware file over HTTP on its own thread and reports success or failure once to the
 * listener through a Handler. The download runs first; only then is the handler read, and the
 * listener is read later still, when the posted task runs. Both should therefore be set before
 * start(). When no handler is set, the main looper's thread hears the outcome.
 */
package ak.im.blue.firmware;

import ak.im.utils.Log;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a firmware file to a path on its own thread; the listener hears, on the handler's
 * thread, whether the whole file arrived.
 */
public class FirmwareDownloader extends Thread {
    private final String url;
    private final String savePath;
    private Handler handler;
    private DownloadCompleteListener listener;

    public FirmwareDownloader(String url, String savePath) {
        super("FirmwareDownloader");
        this.url = url;
        this.savePath = savePath;
    }

    /** The handler whose thread hears the outcome (the main thread's when none is set). */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean ok = download();
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        // A listener that is still null when the post runs means the outcome is dropped without
        // notice.
        h.post(() -> {
            if (listener != null) listener.onDownloadComplete(ok);
        });
    }

    private boolean download() {
        HttpURLConnection c = null;
        File target = new File(savePath);
        try {
            File dir = target.getParentFile();
            // Missing parent directories are created first; if that fails, FileOutputStream throws
            // and the catch returns false.
            if (dir != null && !dir.exists()) dir.mkdirs();
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Any status outside 200–299 returns false before anything is written (for example,
            // 404 / 100 gives 4).
            if (c.getResponseCode() / 100 != 2) {
                Log.w("FirmwareDownloader", "download of " + url + " answered " + c.getResponseCode());
                return false;
            }
            // This is -1 when the server sent no length, and the check below then accepts any
            // size.
            long expected = c.getContentLengthLong();
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            // An unknown length counts as complete; otherwise, for example, 1000 bytes read
            // against a stated 1200 returns false.
            return expected < 0 || total == expected;
        } catch (Exception e) {
            Log.w("FirmwareDownloader", "download of " + url + " failed: " + e.getMessage());
            // On any exception, the partly written file is deleted so that savePath does not keep
            // a cut-off download.
            target.delete();
            return false;
        } finally {
            // Runs on every path, including the early return for a non-2xx status.
            if (c != null) c.disconnect();
        }
    }
}
