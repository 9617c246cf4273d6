/*
 * Checks that an offline box is waited for until it comes online. The server's box is box1 but not
 * yet online, discovery answers box1, and the box root setting points at the local file server's
 * port. Searching for box1 on the choice screen and pressing start leads to
 * BoxTalkToFindNetActivity, which sets the discovery id but starts nothing while the box is
 * offline. Once the test sets the box online, the screen starts BoxTalkConnectSuccessActivity,
 * records box1 as the current box and finishes.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import app.im.DiscoveryStandIn;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** A box found offline on the server choice is looked for on the network at the box address until it is online there. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BoxTalkToFindNetActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theBoxIsFoundOnceItIsOnline() throws Exception {
        // Not set online yet, which is what sends start to the find-net screen.
        server.server.box().setId("box1");
        DiscoveryStandIn.use(server, "box1");
        // the box address setting points at this machine
        AppConfigManager.getInstance().setBoxRoot("127.0.0.1:" + server.server.files().getPort());
        // box1, offline and without its master, is searched on the server choice; "Connect" looks for it
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class.getName())
                .putExtra("purpose", "scan_server");
        ChooseEnterpriseActivity choose = Robolectric.buildActivity(ChooseEnterpriseActivity.class, intent).setup().get();
        ((EditText) choose.findViewById(app.im.R.id.input)).setText("box1");
        choose.findViewById(app.im.R.id.ensureSearch).performClick();
        assertTrue(waitFor(() -> shadowOf(choose).peekNextStartedActivity() != null));
        BoxTalkActivitedActivity found = Robolectric.buildActivity(BoxTalkActivitedActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        found.findViewById(app.im.R.id.start).performClick();
        // With the box offline, start leads here instead of to the master check.
        Intent connect = shadowOf(found).getNextStartedActivity();
        assertEquals(BoxTalkToFindNetActivity.class.getName(), connect.getComponent().getClassName());
        BoxTalkToFindNetActivity activity = Robolectric.buildActivity(BoxTalkToFindNetActivity.class, connect).setup().get();
        // The discovery id turning to box1 shows the screen has started looking; until the box is
        // online it must start nothing.
        assertTrue(waitFor(() -> "box1".equals(AppConfigManager.getInstance().getDiscoveryId())));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The box comes online while the screen is still looking, and that is what lets it move
        // on; the wait fails if the screen never notices.
        server.server.box().setOnline(true);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(BoxTalkConnectSuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The current box bean carries the server id of the box that was found.
        assertEquals("box1", EnterpriseManager.getInstance().getCurrentBoxBean().getReturn_ob().getServer_id());
        assertTrue(waitFor(activity::isFinishing));
    }
}
