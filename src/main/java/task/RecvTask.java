package task;

/**
 * A unit of work that a BackgroundWorker runs.
 */
public interface RecvTask {
    void execute();
}
