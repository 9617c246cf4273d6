/*
 * Builds MyFirebaseMessagingService with Robolectric and calls onMessageReceived with a
 * chat-message push. In the first test, AKCoreService is created and the XMPP connection is shut
 * down; the main looper then runs until the manager reports an effective connection again. In the
 * second, with no core service, the push must start AKCoreService with the start_for_voip extra.
 * The core controller is kept in a field so tearDown can destroy it, and the connection is reset
 * after each test.
 */
package ak.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** A cloud push wakes the dropped connection while the core service runs, and starts the service when it does not. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set only by the test that creates the core service; tearDown destroys it only when it is not
     * null.
     */
    private ServiceController<AKCoreService> core;

    @After
    public void tearDown() {
        if (core != null) core.destroy();
        XMPPConnectionManager.getInstance().resetConnection();
    }

    private static RemoteMessage push() {
        // The data map carries only the message type of a single chat message; the notification
        // argument is null.
        return new RemoteMessage("sender", Collections.singletonMap("asim_message_type", "single_chat_message"), null);
    }

    @Test
    public void aPushWhileTheServiceRunsLogsTheDroppedConnectionInAgain() throws Exception {
        core = Robolectric.buildService(AKCoreService.class).create();
        XMPPConnectionManager manager = XMPPConnectionManager.getInstance();
        assertTrue(manager.login("alice", ServerRule.PASSWORD).isSuccess());
        // instantShutdown drops the link without a normal logout, leaving the manager not
        // effective.
        manager.getConnection().instantShutdown();
        assertFalse(manager.isEffective());

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push());
        // Up to 400 turns of 25 ms, about 10 seconds, each one running the main looper's queued
        // work before the connection is checked again.
        for (int i = 0; i < 400 && !manager.isEffective(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(manager.isEffective());
    }

    @Test
    public void aPushWithoutTheServiceStartsIt() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AKCoreService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start_for_voip", false));
    }
}
