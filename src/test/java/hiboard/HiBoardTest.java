package hiboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.im.ContextBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class HiBoardTest {
    @Test
    public void installedOnlyWhenAnAppOpensTheBoard() {
        ContextBroadcaster.getInstance().init(RuntimeEnvironment.getApplication());
        assertFalse(UnSyncSeqTracker.hiBoardInstalled());

        ComponentName board = new ComponentName("board.app", "board.app.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(board);
        IntentFilter filter = new IntentFilter(HiBoardActions.OPEN_HIBOARD);
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(board, filter);
        assertTrue(UnSyncSeqTracker.hiBoardInstalled());
    }
}
