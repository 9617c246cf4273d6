/*
 * Checks the online device list with alice logged in twice: once through the app's
 * XMPPConnectionManager and once through a plain Smack connection with the resource desktop. One
 * test opens the desktop entry, logs it out from its detail screen and checks the server dropped
 * that session. The other opens this phone's entry, cancels it as master device and checks the app
 * goes to the login screen with only the desktop session left. Each test waits for the list to
 * hold four items before reading rows by position.
 */
package app.im;

import static app.im.Reach.tap;
import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.List;

/** The online devices: both of the account's logins are listed, and either one is logged out. */
@RunWith(RobolectricTestRunner.class)
public class NewManageOnlineDeviceActivityTest {
    /**
     * The rule's server is read directly through server.server for its domain, its port and its
     * session list.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private XMPPTCPConnection desktop;

    @Before
    public void logInTwice() throws Exception {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        // The disabled security mode and the loopback host match the rule's server; the desktop
        // resource is the value the list's device id and the server's session names carry.
        desktop = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.server.getDomain()).setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.server.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("alice", ServerRule.PASSWORD).setResource("desktop").build());
        desktop.connect();
        desktop.login();
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        desktop.disconnect();
    }


    @Test
    public void theOtherDeviceIsListedAndLoggedOut() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewManageOnlineDeviceActivity.class);
        NewManageOnlineDeviceActivity screen = Robolectric.buildActivity(NewManageOnlineDeviceActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 4));
        // A RecyclerView creates its child rows only once it has been measured and laid out;
        // without these two calls, getChildAt has no rows to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Position 3 is the desktop login, as the assertion on the device id below confirms.
        View other = list.getChildAt(3);
        other.performClick();
        // getNextStartedActivity takes the detail screen's intent that the row click started.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals("desktop", ((ak.im.module.DeviceBean) detail.getParcelableExtra("deviceBean")).getDeviceId());

        DeviceDetailActivity device = Robolectric.buildActivity(DeviceDetailActivity.class, detail).setup().get();
        View logOut = device.findViewById(R.id.login_out);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        logOut.performClick();
        // Confirms the logout in the dialog that the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        assertTrue(waitFor(device::isFinishing));
        // The server closing the desktop session disconnects the Smack client, so waitFor polls
        // isConnected.
        assertTrue(waitFor(() -> !desktop.isConnected()));
        assertFalse(server.server.getSessions().stream().anyMatch(s -> s.endsWith("/desktop")));
    }

    @Test
    public void removingThisMasterDeviceLogsItOutToTheLoginScreen() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewManageOnlineDeviceActivity.class);
        NewManageOnlineDeviceActivity screen = Robolectric.buildActivity(NewManageOnlineDeviceActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 4));
        tap(list.getChildAt(1)); // this phone, the master device
        DeviceDetailActivity device = Robolectric.buildActivity(DeviceDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView cancel = device.findViewById(R.id.cancel_btn);
        // The detail screen for position 1 labels its cancel button with the cancel_master_device
        // string.
        assertEquals(device.getString(R.string.cancel_master_device), cancel.getText().toString());
        tap(cancel);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive));
        // Polls the latest toast, because the success message appears only after the server has
        // answered.
        assertTrue(waitFor(() -> device.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(device::isFinishing));
        // the app left the account: the login screen opens, and the server ended the session after answering
        Intent next = shadowOf(device).getNextStartedActivity();
        assertEquals(AKeyLauncherActivity.class.getName(), next.getComponent().getClassName());
        // isEffective is false once the app's own connection is gone.
        assertFalse(XMPPConnectionManager.getInstance().isEffective());
        // Exactly one session remains, the desktop one, given in the server's form of jid and
        // presence.
        assertEquals(List.of("alice@im.local/desktop available"), server.server.getSessions());
    }
}
