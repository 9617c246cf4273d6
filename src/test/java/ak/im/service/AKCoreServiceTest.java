/*
 * Tests how AKCoreService and the connection manager react to network changes and to consent. The
 * first test drops a live login and expects a connectivity broadcast to bring it back. The second
 * test accepts the consent popup on StartActivity and expects AKCoreService to be started. The
 * third test lets another device take alice's session with a conflict, and expects the same
 * broadcast not to log the phone back in. The waiting loops idle the main looper and sleep 25 ms
 * per round, so posted work and broadcasts run between checks.
 */
package ak.im.service;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.StartActivity;
import ak.smack.EnvironmentResult;
import app.im.R;
import app.im.LoginHelper;
import app.im.ServerRule;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AKCoreServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Only the first test sets this, so tearDown destroys the service only when it exists.
     */
    private ServiceController<AKCoreService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        XMPPConnectionManager.getInstance().resetConnection();
    }

    @Test
    public void theConnectionComesBackWhenTheNetworkDoes() throws Exception {
        // The service is created before login, so it is already running when the connectivity
        // broadcast is sent.
        service = Robolectric.buildService(AKCoreService.class).create();
        XMPPConnectionManager manager = XMPPConnectionManager.getInstance();
        assertTrue(manager.login("alice", ServerRule.PASSWORD).isSuccess());
        // instantShutdown drops the stream without a clean logout, so the manager is left not
        // effective, as after losing the network.
        manager.getConnection().instantShutdown();
        assertFalse(manager.isEffective());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls for at most 800 rounds of 25 ms, about 20 seconds, and stops as soon as the
        // connection is effective again.
        for (int i = 0; i < 800 && !manager.isEffective(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(manager.isEffective());
    }

    @Test
    public void agreeingOnTheConsentStartsTheService() throws InterruptedException {
        // -1 marks consent as not yet given, so StartActivity shows its consent popup.
        AKApplication.privacyAgreeState = -1;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("app.im", StartActivity.class.getName());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch).setup();
        // The popup is shown only once the window has focus, and idling the looper lets it appear
        // before tvAgree is clicked.
        start.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        start.get().getPopup().getContentView().findViewById(R.id.tvAgree).performClick();

        String started = null;
        // Takes started services one at a time for up to 400 rounds and skips any that are not
        // AKCoreService. It sleeps only when none is queued.
        for (int i = 0; i < 400 && !AKCoreService.class.getName().equals(started); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) started = next.getComponent().getClassName();
            else Thread.sleep(25);
        }
        assertEquals(AKCoreService.class.getName(), started);
    }

    /** A phone whose account logged in on another device does not log in again when the network comes back, which would push that device out. */
    @Test
    public void aPhoneLoggedInElsewhereStaysOutWhenTheNetworkComesBack() throws Exception {
        LoginHelper.logIn("alice");
        XMPPConnectionManager manager = XMPPConnectionManager.getInstance();
        XMPPTCPConnection other = LoginHelper.connect(server, "alice", "android"); // the server closes the phone's stream with a conflict
        // CONFLICT is the login code the manager records when the server replaces the phone's
        // session.
        assertTrue(waitFor(() -> XMPPConnectionManager.getLoginCode() == EnvironmentResult.CONFLICT && !manager.isEffective()));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Stops early if the phone becomes effective or the other device drops. Otherwise it runs
        // the full 200 rounds of 25 ms, about 5 seconds.
        for (int i = 0; i < 200 && !manager.isEffective() && other.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse("the phone logged in again", manager.isEffective());
        // The other device must still be both connected and authenticated, which shows the phone
        // did not take the session back.
        assertTrue("the other device was pushed out", other.isConnected() && other.isAuthenticated());
        other.disconnect();
        LoginHelper.logOut();
    }
}
