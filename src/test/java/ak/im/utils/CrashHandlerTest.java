/*
 * Installs a recording default handler, builds a CrashHandler, and feeds it a crash directly. The
 * test then checks that the same throwable reaches the recording handler and that a crash time no
 * earlier than the call is saved in CrashHandler's preferences.
 */
package ak.im.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Captured when JUnit creates the test instance, before the test replaces it, so restore can
     * put it back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void aCrashIsTimedAndHandedToThePreviousHandler() {
        // A one-slot array lets the lambda store the throwable it receives.
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        // Built after the recording handler is installed, so that recorder is the handler the
        // crash is expected to reach.
        CrashHandler handler = new CrashHandler(RuntimeEnvironment.getApplication());
        RuntimeException crash = new RuntimeException("boom");
        long before = DateUtils.getRightTime();
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, seen[0]);
        long recorded = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CrashHandler.PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(CrashHandler.CRASH_TIME_KEY, 0);
        // The preference defaults to 0 when the time is missing, which is below before, so an
        // unsaved time fails this check.
        assertTrue(recorded >= before);
    }
}
