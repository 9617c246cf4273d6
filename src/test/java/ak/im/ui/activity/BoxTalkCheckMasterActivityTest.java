package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.GardeRexUtils;
import app.im.DiscoveryStandIn;
import app.im.ServerRule;
import app.im.SignedIn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The master of a box found on the server choice proves it with the password, and the box becomes the current enterprise. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BoxTalkCheckMasterActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Fails if nothing starts or the started intent targets another class; peek is used for the
     * wait so the intent stays queued for getNextStartedActivity to take.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Finds box1, online and without its master, on the server choice and checks its master's password on the box screens. */
    private BoxTalkCheckMasterActivity checkTheMaster() throws Exception {
        DiscoveryStandIn.use(server, "box1");
        server.server.box().setId("box1");
        server.server.box().setOnline(true);
        // The same password is typed on the check screen below; the two must match for the check
        // to pass.
        server.server.box().setMaster("Master123");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class.getName())
                .putExtra("purpose", "scan_server");
        ChooseEnterpriseActivity choose = Robolectric.buildActivity(ChooseEnterpriseActivity.class, intent).setup().get();
        ((EditText) choose.findViewById(app.im.R.id.input)).setText("box1");
        choose.findViewById(app.im.R.id.ensureSearch).performClick();
        BoxTalkActivitedActivity found = next(choose, BoxTalkActivitedActivity.class);
        assertEquals("box1", ((TextView) found.findViewById(app.im.R.id.box_name)).getText().toString());
        // With the box online, start leads to the master check; in the find-net test, with the box
        // offline, it leads to BoxTalkToFindNetActivity.
        found.findViewById(app.im.R.id.start).performClick();

        BoxTalkCheckMasterActivity activity = next(found, BoxTalkCheckMasterActivity.class);
        ((EditText) activity.findViewById(app.im.R.id.codeInput)).setText("Master123");
        activity.findViewById(app.im.R.id.check).performClick();
        return activity;
    }

    @Test
    public void theBoxsMasterIsCheckedAndTheBoxChosen() throws Exception {
        BoxTalkCheckMasterActivity activity = checkTheMaster();
        // The success screen is built only to confirm that it starts; its instance is not used
        // here.
        next(activity, BoxTalkMasterSuccessActivity.class);
        assertEquals("box1", EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID);
        // The check screen finishes itself once the success screen is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCheckedMasterSignsUpOnTheBoxFromTheLogin() throws Exception {
        // the box sends its codes by SMS, as the phone knows from its settings
        server.server.garderex().setSetting("sms_service", "true");
        // Signing in and out only loads the SMS setting into the app, and it has to happen before
        // the box flow starts.
        SignedIn.as("alice");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        SignedIn.out();

        BoxTalkMasterSuccessActivity success = next(checkTheMaster(), BoxTalkMasterSuccessActivity.class);
        success.findViewById(app.im.R.id.check).performClick();
        AKeyLauncherActivity login = next(success, AKeyLauncherActivity.class);
        login.findViewById(app.im.R.id.tv_sign_up).performClick();
        BoxTalkRegisterActivity register = next(login, BoxTalkRegisterActivity.class);
        // The register screen knows it is for the master and hides the server choice.
        assertTrue(register.isRegisterForMaster());
        assertEquals(View.GONE, register.findViewById(app.im.R.id.choose_server).getVisibility());

        ((EditText) register.findViewById(app.im.R.id.accountInput)).setText("13900000001");
        // The privacy box must be ticked before continue, or a hint shows and nothing starts.
        register.findViewById(app.im.R.id.check_privacy).performClick();
        register.findViewById(app.im.R.id.sign_continue).performClick();
        next(register, BoxTalkRegisteCodeActivity.class);
        String phone = GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), "13900000001");
        // Reaching the code screen means a code was sent to the full number.
        assertNotNull(server.server.sms().lastCodeTo(phone));
    }
}
