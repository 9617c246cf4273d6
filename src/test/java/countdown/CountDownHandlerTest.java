package countdown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import garderex.worker.BackgroundWorker;

public class CountDownHandlerTest {
    private static class Recorder implements CountDownListener {
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public synchronized void onTick(int secondsLeft) {
            events.add("tick " + secondsLeft);
        }

        @Override
        public synchronized void onEnd() {
            events.add("end");
            done.countDown();
        }

        @Override
        public synchronized void onCancel() {
            events.add("cancel");
            done.countDown();
        }
    }

    @Test
    public void ticksEachSecondLeftThenEnds() throws Exception {
        Recorder recorder = new Recorder();
        BackgroundWorker worker = new BackgroundWorker();
        worker.initilize("countdown-test", 1);
        long start = System.nanoTime();
        worker.addHandler(new CountDownHandler(3, recorder));
        recorder.done.await(10, TimeUnit.SECONDS);
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        worker.destroy();
        assertEquals(Arrays.asList("tick 2", "tick 1", "end"), recorder.events);
        assertEquals(3000, elapsedMs, 500);
    }

    @Test
    public void interruptedCountdownIsCancelled() throws Exception {
        Recorder recorder = new Recorder();
        Thread thread = new Thread(() -> new CountDownHandler(30, recorder).execute());
        thread.start();
        thread.interrupt();
        recorder.done.await(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("cancel"), recorder.events);
    }
}
