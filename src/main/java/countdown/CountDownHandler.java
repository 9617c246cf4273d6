package countdown;

import task.RecvTask;

/**
 * Counts down from a number of seconds on the worker that runs it: each second it ticks its
 * listener with the seconds left, and at zero it ends. The starting number is not ticked, since
 * callers show it themselves. If the worker's thread is interrupted, the countdown stops and the
 * listener is told it was cancelled.
 */
public class CountDownHandler implements RecvTask {
    private final int seconds;
    private final CountDownListener listener;

    public CountDownHandler(int seconds, CountDownListener listener) {
        this.seconds = seconds;
        this.listener = listener;
    }

    @Override
    public void execute() {
        for (int left = seconds - 1; left >= 0; left--) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                listener.onCancel();
                return;
            }
            if (left > 0) listener.onTick(left);
        }
        listener.onEnd();
    }
}
