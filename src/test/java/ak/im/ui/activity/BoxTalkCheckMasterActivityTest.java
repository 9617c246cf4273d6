package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.AKCDiscoverGlobal;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.EnterpriseManager;
import app.im.DiscoveryStandIn;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/** The master of a found box proves it with the password, and the box becomes the current enterprise. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BoxTalkCheckMasterActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theBoxsMasterIsCheckedAndTheBoxChosen() throws Exception {
        DiscoveryStandIn.use(server, "box1");
        server.server.box().setMaster("Master123");
        // The box is found by its id, as the search screens find it.
        BlockingQueue<AKCDiscoverGlobal.DiscoverServerResponse> found = new ArrayBlockingQueue<>(1);
        AKCDiscoverManager.Companion.getInstance().getServer("box1", 1, r -> {
            found.offer(r);
            return Unit.INSTANCE;
        }, false, false);
        AKCDiscoverGlobal.DiscoverServerResponse response = found.poll(30, TimeUnit.SECONDS);
        EnterpriseManager.getInstance().setTmpServer(response.getServer());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoxTalkCheckMasterActivity.class);
        BoxTalkCheckMasterActivity activity = Robolectric.buildActivity(BoxTalkCheckMasterActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(app.im.R.id.codeInput)).setText("Master123");
        activity.findViewById(app.im.R.id.check).performClick();
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertEquals(BoxTalkMasterSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("box1", EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID);
        assertTrue(activity.isFinishing());
    }
}
