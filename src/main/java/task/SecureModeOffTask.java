package task;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.GardeRexUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Switches the secure mode off in the background and tells the caller on the main thread
 * whether it is off now.
 */
public class SecureModeOffTask {
    /** Hears whether the secure mode stopped. */
    public interface Callback {
        void onResult(boolean stopped);
    }

    private final Context context;
    private final Callback callback;
    private final boolean fromUser;

    /** fromUser: the user switched it off (else the app does, as the key went away). */
    public SecureModeOffTask(Context context, Callback callback, boolean fromUser) {
        this.context = context;
        this.callback = callback;
        this.fromUser = fromUser;
    }

    public void exec(Void... unused) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean stopped;
            try {
                AKeyManager.getInstance().closeSecMode(fromUser);
                stopped = !AKeyManager.isSecurity();
            } catch (RuntimeException e) {
                GardeRexUtils.logException(e);
                stopped = false;
            }
            boolean result = stopped;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        });
        executor.shutdown();
    }
}
