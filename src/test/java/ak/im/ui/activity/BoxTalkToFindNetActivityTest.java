package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import app.im.ServerRule;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The box searched for is looked for on the network at the box address until it is online there. */
@RunWith(RobolectricTestRunner.class)
public class BoxTalkToFindNetActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theBoxIsFoundOnceItIsOnline() throws InterruptedException {
        server.server.box().setId("box1");
        // the box address setting points at this machine; the search was for box1
        AppConfigManager.getInstance().setBoxRoot("127.0.0.1:" + server.server.files().getPort());
        AKCDiscoverManager.Companion.getInstance().setLastServerSearchKey("box1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoxTalkToFindNetActivity.class).putExtra("isScan", false);
        BoxTalkToFindNetActivity activity = Robolectric.buildActivity(BoxTalkToFindNetActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> "box1".equals(AppConfigManager.getInstance().getDiscoveryId())));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        server.server.box().setOnline(true);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(BoxTalkConnectSuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("box1", EnterpriseManager.getInstance().getCurrentBoxBean().getReturn_ob().getServer_id());
        assertTrue(waitFor(activity::isFinishing));
    }
}
