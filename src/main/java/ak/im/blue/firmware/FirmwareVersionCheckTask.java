package ak.im.blue.firmware;

import android.os.Handler;
import android.os.Looper;

import com.view.abkey.FirmwareService;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on its own thread whether the key maker publishes a newer firmware for the module than
 * the key runs; the listener hears the answer on the handler's thread unless destroyed first.
 */
public class FirmwareVersionCheckTask extends Thread {
    private final McuModule module;
    private Handler handler;
    private UpdateRequestCallback listener;
    private volatile boolean destroyed;

    public FirmwareVersionCheckTask(McuModule module) {
        super("FirmwareVersionCheckTask");
        this.module = module;
    }

    /** The handler whose thread hears the answer (the main thread's when none is set). */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnCompleteListener(UpdateRequestCallback listener) {
        this.listener = listener;
    }

    /** Drops the answer of a check still running. */
    public void destroy() {
        destroyed = true;
        interrupt();
    }

    @Override
    public void run() {
        UpdateCheckResult result = check();
        List<UpdateCheckResult> results = new ArrayList<>();
        results.add(result);
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        h.post(() -> {
            if (!destroyed && listener != null) listener.onRequestComplete(results);
        });
    }

    private UpdateCheckResult check() {
        UpdateCheckResult result = new UpdateCheckResult();
        String[] latest = FirmwareService.latest(module.getModule());
        if (latest == null) {
            result.setResult_code(-1);
            return result;
        }
        if (compareVersion(latest[0], module.getCurrent_version()) > 0) {
            FirmwareDownloadInfo info = new FirmwareDownloadInfo();
            info.setVersion(latest[0]);
            info.setUrl(latest[1]);
            info.setMd5(latest[2]);
            result.setInfo(info);
            result.setResult_code(0);
        } else {
            result.setResult_code(1);
        }
        return result;
    }

    /** Compares dotted versions by their numbers ("1.10" is after "1.9"). */
    static int compareVersion(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
