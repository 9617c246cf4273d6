package task;

import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

/**
 * Runs one named step of a longer job on the calling thread and keeps whether it succeeded: a
 * step succeeds when it returns 0 without throwing.
 */
public class TaskRunner {
    /** A step: 0 for success, any other code for failure. */
    public interface Task {
        int run() throws Exception;
    }

    private final Task task;
    private final String name;
    private boolean success;

    public TaskRunner(Task task, String name) {
        this.task = task;
        this.name = name;
    }

    public void execute() {
        long start = System.currentTimeMillis();
        try {
            int code = task.run();
            success = code == 0;
            Log.i("TaskRunner", name + " returned " + code + " in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            success = false;
            Log.w("TaskRunner", name + " failed");
            GardeRexUtils.logException(e);
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
