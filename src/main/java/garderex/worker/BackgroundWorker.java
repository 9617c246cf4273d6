package garderex.worker;

import ak.im.utils.GardeRexUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import task.RecvTask;

/**
 * Runs tasks in the background, in the order they are added, on a few named threads.
 */
public class BackgroundWorker {
    private ExecutorService executor;

    /** Starts the worker with one thread of the name. */
    public void initilize(String name) {
        initilize(name, 1);
    }

    public synchronized void initilize(String name, int threads) {
        if (executor != null) return;
        executor = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void addHandler(RecvTask task) {
        if (executor == null) initilize("background-worker", 1);
        executor.execute(() -> {
            try {
                task.execute();
            } catch (RuntimeException e) {
                GardeRexUtils.logException(e);
            }
        });
    }

    /** Stops taking tasks; those already running finish. */
    public synchronized void destroy() {
        if (executor != null) executor.shutdown();
        executor = null;
    }
}
