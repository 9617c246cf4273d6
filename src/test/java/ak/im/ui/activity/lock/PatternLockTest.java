/*
 * Robolectric test of the pattern lock across three screens: setting it from the privacy settings,
 * unlocking on the lock screen, and changing it. setUp logs alice in and opens the settings.
 * choosePattern and next turn each started intent into a live activity, and draw feeds the pattern
 * view touch events. The steps must run in order, because the lock and change screens rely on the
 * pattern stored by the first.
 */
package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.PrivacySettingActivity;
import app.im.R;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The pattern lock: set from the privacy settings, asked for on the lock screen, changed. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    @Rule
    public ServerRule server = new ServerRule();

    private PrivacySettingActivity settings;

    @Before
    public void openSettings() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacySettingActivity.class);
        settings = Robolectric.buildActivity(PrivacySettingActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }

    /** Picks the pattern in the app-lock menu and opens the screen that it starts. */
    private Activity choosePattern() {
        settings.findViewById(R.id.app_lock_line).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(app.im.R.id.views_menu_list);
        // Item 0 of the dialog's menu is the pattern entry. The screen it opens depends on whether
        // a pattern is already set, as the two calls in the test show.
        menu.performItemClick(null, 0, 0);
        return next(settings);
    }

    /**
     * Pops the next intent the activity started, loads its class by name and sets that activity
     * up, so the test gets whatever screen the code chose.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an assertion rather than as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Draws the dots (1 to 9, row by row) on the screen's pattern view. */
    private static void draw(Activity screen, int... dots) {
        PatternView view = screen.findViewById(R.id.pl_pattern);
        // The coordinates below treat the 300-pixel square as three 100-pixel columns and rows and
        // touch each cell's centre: dot 6 is column (6-1)%3=2 and row (6-1)/3=1, so x=250 and
        // y=150.
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = ((dots[i] - 1) % 3) * 100 + 50, y = ((dots[i] - 1) / 3) * 100 + 50;
            // The first dot is a down event and every later dot is a move, all with the same
            // timestamps.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifting at 0,0 ends the gesture. The idle then runs what was posted to the main looper,
        // so the screen has reacted before the next assert.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.pl_message_text)).getText().toString();
    }

    @Test
    public void aPatternIsSetAskedForAndChanged() {
        Activity set = choosePattern();
        assertTrue(set instanceof SetPatternActivity);
        draw(set, 1, 2, 3, 6);
        draw(set, 1, 2, 3, 9);
        assertEquals(set.getString(R.string.pl_confirm_error), message(set));
        // After the mismatch, drawing the first pattern again is accepted and the set screen
        // finishes.
        draw(set, 1, 2, 3, 6);
        assertTrue(set.isFinishing());
        assertEquals(1, AppConfigManager.getInstance().getLockMode());

        AKeyManager.getInstance().startNowLock(settings);
        Activity lock = next(settings);
        assertTrue(lock instanceof PatternLockActivity);
        // A wrong pattern leaves the lock screen open with its error, and the pattern that was set
        // unlocks it.
        draw(lock, 7, 8, 9);
        assertEquals(lock.getString(R.string.pl_unlock_error), message(lock));
        assertFalse(lock.isFinishing());
        draw(lock, 1, 2, 3, 6);
        assertTrue(lock.isFinishing());

        // With a pattern set, the same menu entry opens the check screen instead of the set
        // screen.
        Activity check = choosePattern();
        assertTrue(check instanceof ModifyPatternToOtherLockActivity);
        // A wrong pattern starts nothing, while the stored one opens the next screen.
        draw(check, 5, 1);
        assertEquals(null, shadowOf(check).peekNextStartedActivity());
        draw(check, 1, 2, 3, 6);
        Activity change = next(check);
        draw(change, 7, 5, 3);
        draw(change, 7, 5, 3);
        // The stored code is the dots that were drawn, in order, as digits.
        assertEquals("753", AppConfigManager.getInstance().getPatternUnlockCode());
        assertEquals(1, AppConfigManager.getInstance().getLockMode());
    }
}
