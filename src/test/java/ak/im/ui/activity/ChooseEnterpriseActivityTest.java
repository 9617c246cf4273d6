/*
 * Tests the server-choice screen against a test server that discovery finds under the id 'demo'.
 * Most tests start the screen with purpose 'scan_server', type an id, tap search and poll the main
 * looper until the answer shows; choosing the server found writes its id, host, ports and domain
 * into AppConfigManager and finishes the screen. Other tests reach the screen from the login
 * screen or from a scanned code, or check that an unknown id is refused and that a newer server
 * version brings up the update dialog. tearDown resets the connection and clears the chosen
 * server, so the next test starts with none.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.AliceAndBob;
import app.im.Reach;
import app.im.DiscoveryStandIn;
import app.im.R;
import app.im.ServerRule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.view.qrscan.ScanCamera;

/** A server is found by its id through the discovery node, and choosing it makes it the app's server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChooseEnterpriseActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private ChooseEnterpriseActivity activity;

    @Before
    public void setUp() throws Exception {
        // Makes discovery answer the id 'demo' with this test server, which the searches below
        // find.
        DiscoveryStandIn.use(server, "demo");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class.getName())
                .putExtra("purpose", "scan_server");
        // setup takes the screen through create, start and resume, so its views exist for the
        // tests.
        activity = Robolectric.buildActivity(ChooseEnterpriseActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Drops the connection so none carries over into the next test.
        XMPPConnectionManager.getInstance().resetConnection();
        EnterpriseManager.getInstance().chooseEnterprise(null); // the next test starts with none chosen, as a new process does
    }

    /**
     * Types the id, taps search, then idles the main looper and checks done up to 600 times with
     * 25 ms sleeps, about 15 seconds, so results posted from other threads are shown; false if
     * done never holds.
     */
    private boolean search(String id, BooleanSupplier done) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.input)).setText(id);
        activity.findViewById(R.id.ensureSearch).performClick();
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void aKnownIdIsFoundAndChosenAsTheAppsServer() throws InterruptedException {
        // Clearing 'app_config' leaves the app with no server chosen yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().clear().commit();
        // The mixed-case 'Demo' must still find the server named 'demo'.
        assertTrue(search("Demo", () -> activity.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE));
        assertEquals("demo", ((TextView) activity.findViewById(R.id.serverNameTV)).getText().toString());

        activity.findViewById(R.id.selectServerTV).performClick();
        AppConfigManager config = AppConfigManager.getInstance();
        assertEquals("demo", config.getServerId());
        assertEquals("127.0.0.1", config.getServerHost());
        assertEquals(server.server.files().getPort(), config.getHttpPort());
        assertEquals(server.server.getDomain(), config.getXmppDomain());
        assertEquals(server.server.getPort(), config.getXmppPort());
        assertTrue(activity.isFinishing());
    }

    /**
     * On a new phone the login screen's server line opens the choice; the server chosen takes
     * sign-ups, which the login screen knows before any login: "Sign up" opens the sign-up.
     */
    @Test
    public void theLoginScreensServerLineChoosesTheServerWhoseSignUpItOffers() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().clear().commit();
        // The server takes sign-ups, which the login screen must learn once this server is chosen.
        server.server.garderex().setSetting("register_user", "true");
        ActivityController<AKeyLauncherActivity> controller = Robolectric.buildActivity(AKeyLauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)).setup();
        AKeyLauncherActivity login = controller.get();
        Reach.tap(login.findViewById(app.im.R.id.tv_server));
        // The server line must start the choice screen; its intent builds the screen, so the
        // extras are the login screen's own.
        Intent choose = shadowOf(login).getNextStartedActivity();
        assertEquals(ChooseEnterpriseActivity.class.getName(), choose.getComponent().getClassName());
        activity = Robolectric.buildActivity(ChooseEnterpriseActivity.class, choose).setup().get();
        assertTrue(search("demo", () -> activity.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE));
        Reach.tap(activity.findViewById(R.id.selectServerTV));
        assertTrue(activity.isFinishing());
        // Pausing and resuming the login screen lets it reread its server line and sign-up state
        // after the choice.
        controller.pause().resume(); // back on the login screen
        // The line must show the chosen host through the login_server string.
        assertEquals(login.getString(app.im.R.string.login_server, "127.0.0.1"), ((TextView) login.findViewById(app.im.R.id.tv_server)).getText().toString());
        Reach.tap(login.findViewById(app.im.R.id.tv_sign_up));
        // With sign-ups on, the sign-up tap must start the register screen.
        assertEquals(BeepRegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedServerCodeIsLookedUp() throws InterruptedException {
        ArrayList<View> scan = new ArrayList<>();
        // The scan button is found by its content description 'Scan', and the first match is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(scan, "Scan", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        scan.get(0).performClick();
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // ScanCamera.scan with 'demo' must return true before the scanner's next started screen is
        // read.
        assertTrue(ScanCamera.scan("demo"));
        // The scanner starts the choice screen again with the scan's result, and that new screen
        // looks the id up itself.
        activity = Robolectric.buildActivity(ChooseEnterpriseActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().get();
        assertTrue(app.im.AliceAndBob.waitFor(() -> activity.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE));
        assertEquals("demo", ((TextView) activity.findViewById(R.id.serverNameTV)).getText().toString());
    }

    @Test
    public void anUnknownIdIsRefused() throws InterruptedException {
        // Waits until the hint shows any text, then checks that it names the id.
        assertTrue(search("nosuch", () -> ((TextView) activity.findViewById(R.id.hintTV)).getText().length() > 0));
        assertEquals("no server nosuch", ((TextView) activity.findViewById(R.id.hintTV)).getText().toString());
        // Nothing is chosen: the server id stays empty.
        assertEquals("", AppConfigManager.getInstance().getServerId());
    }

    /**
     * Returns the version view of an update dialog that is showing for this screen, or null when
     * there is none.
     */
    private TextView updateVersion() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // this screen's dialog (the update manager outlives the screens of earlier tests, which watch it too)
            TextView v = d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == activity ? d.findViewById(app.im.R.id.tv_update_version) : null;
            if (v != null) return v;
        }
        return null;
    }

    /** On a new phone, before any login, the server found offers its newer version, whose package downloads from its app_url. */
    @Test
    public void aFoundServerWithANewerVersionShowsTheUpdateDialogBeforeALogin() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().clear().commit();
        // The package body is a short UTF-8 text; the installed file must hold exactly these
        // bytes.
        byte[] pkg = "package 2.0.1".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        server.server.garderex().setSetting("app_version", "2.0.1");
        // The package is stored on the test file server, and the address returned becomes app_url.
        server.server.garderex().setSetting("app_url", server.server.files().store("im-2.0.1.apk", pkg));
        // The search alone, with no login, must bring up the update dialog.
        assertTrue(search("demo", () -> updateVersion() != null));
        assertEquals("Version: 2.0", updateVersion().getText().toString());
        // The update button sits in the same dialog, found from the version view's root.
        Reach.tap(updateVersion().getRootView().findViewById(app.im.R.id.btn_update));
        // The package download comes before the install screen starts, so the next started screen
        // is polled.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries the Android package archive type and a data URI whose file is
        // compared byte for byte below.
        assertEquals("application/vnd.android.package-archive", install.getType());
        org.junit.Assert.assertArrayEquals(pkg, java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath()));
    }
}
