/*
 * Robolectric tests of the Bluetooth key settings screen against a simulated key. setUp resets the
 * simulation, signs alice in and scans so the key manager knows the key, and tearDown undoes those
 * steps. Binding and unbinding go through the button-press screen, whose result is forwarded by
 * hand; the passcode test passes through the passcode screen first, and the firmware tests publish
 * an image to FirmwareService before asking for an update. Most tests start from bound, which
 * binds through BindAKeyTask directly and waits for its result, so only the step under test runs
 * on the screen.
 */
package ak.im.ui.activity.settings;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.activity.ABKeyUpdateHintActivity;
import ak.im.module.ABKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;
import app.resources.Md5Utils;
import app.task.BindAKeyTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.view.abkey.BleKeyLink;
import com.view.abkey.FirmwareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The Bluetooth key's settings: bind the key found, its passcode, its firmware, unbind it. */
@RunWith(RobolectricTestRunner.class)
public class ABKeySettingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set only by open, so each test must call open, directly or through bound, before it uses the
     * screen's views.
     */
    private ABKeySettingActivity settings;

    @Before
    public void setUp() {
        BleKeyLink.resetSimulatedKey();
        SignedIn.as("alice");
        // as the app does after login when the key is supported
        AKeyManager.getInstance().scanABKeyTest();
    }

    /** Opens the settings of the key found, by its address. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABKeySettingActivity.class)
                .putExtra("abkey_key", BleKeyLink.KEY_ADDRESS);
        settings = Robolectric.buildActivity(ABKeySettingActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Undoes setUp and the tests: drops the scanned key, clears the working key and any
        // published firmware, then signs alice out.
        AKeyManager.getInstance().delAKey(BleKeyLink.KEY_ADDRESS);
        AKeyManager.getInstance().setWorkingAKey(null);
        FirmwareService.clear();
        SignedIn.out();
    }

    private ABKey key() {
        return (ABKey) AKeyManager.getInstance().getAKey(BleKeyLink.KEY_ADDRESS);
    }

    private TextView bindText() {
        return settings.findViewById(R.id.abkey_bind_name);
    }

    /** Taps a row of the screen; it acts a second later. */
    private void tap(int id) {
        settings.findViewById(id).performClick();
        // idleFor moves the paused main looper's clock forward, which runs the delayed action the
        // click scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the screen to start the next one and hands back its intent. */
    private Intent next() throws InterruptedException {
        // Only activities started for a result count here. The intent is popped so that the next
        // call sees the one after it.
        assertTrue(waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null));
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    /** The key's button is pressed while the screen waits for it; its result goes back. */
    private void pressKeyOn(Intent wait) {
        ABKeyKeyInputActivity input = Robolectric.buildActivity(ABKeyKeyInputActivity.class, wait).setup().get();
        // The simulated press answers the waiting screen, and idling the looper lets that screen
        // set RESULT_OK before its result is read.
        BleKeyLink.pressButton();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // The result is forwarded by hand because Robolectric does not deliver it.
        shadowOf(settings).receiveResult(wait, Activity.RESULT_OK, shadowOf(input).getResultIntent());
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Accepts the latest alert dialog, which the tests reach right after the key's button was
        // pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Binds the opened key as the binding dialog does, then opens its settings. Like the dialog's
     * listener it waits for the task's result, so that its late toast and its passcode switch
     * (set off) cannot land in the middle of the test.
     */
    private void bound() throws InterruptedException {
        // Opening the key has to succeed before the task runs.
        assertTrue(key().open());
        AtomicReference<Boolean> result = new AtomicReference<>();
        // A throwaway Activity hosts the task. Its callback stores the outcome, which stays null
        // until the task reports, and the empty Void array is cast so it is passed as the varargs
        // array itself.
        new BindAKeyTask(Robolectric.buildActivity(Activity.class).setup().get(), key(), result::set).exec((Object[]) new Void[0]);
        assertTrue(waitFor(() -> result.get() != null));
        assertTrue(result.get());
        assertEquals("alice", BleKeyLink.simulatedKey().boundAccount);
        assertEquals(BleKeyLink.KEY_ADDRESS, UserManager.getInstance().getUserMe().getBindingID());
        open();
    }

    /** The security settings list the key in range by its name. */
    @Test
    public void theSecuritySettingsListTheKeyFoundByItsName() {
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        ListView keys = security.findViewById(R.id.security_key_list);
        // The adapter's first row is built directly, without laying out the list.
        TextView name = keys.getAdapter().getView(0, null, keys).findViewById(R.id.device_name_txt);
        assertEquals(key().getName(), name.getText().toString());
    }

    @Test
    public void theKeyFoundIsBoundWithItsButton() throws InterruptedException {
        open();
        assertEquals("Bind", bindText().getText().toString());
        tap(R.id.abkey_bind);
        Intent wait = next();
        assertEquals(ABKeyKeyInputActivity.class.getName(), wait.getComponent().getClassName());
        pressKeyOn(wait);
        confirm();
        // The label turns to Unbind once binding completes, which also records alice on the key
        // and the key's address as her binding ID.
        assertTrue(waitFor(() -> "Unbind".equals(bindText().getText().toString())));
        assertEquals("alice", BleKeyLink.simulatedKey().boundAccount);
        assertEquals(BleKeyLink.KEY_ADDRESS, UserManager.getInstance().getUserMe().getBindingID());
        assertTrue(AKeyManager.isSecurity());
    }

    @Test
    public void aWrongPasscodeIsRefusedAndTheRightOneAsksForTheButton() throws InterruptedException {
        bound();
        // the passcode switch goes on as the passcode settings turn it on
        assertTrue(AKeyManager.getInstance().updateAskey(BleKeyLink.KEY_ADDRESS, Md5Utils.MD5Encode("135790"), "akey.bt", "on"));
        UserManager.getInstance().getUserMe().setPasscodeSwitch(true);

        tap(R.id.abkey_bind);
        Intent ask = next();
        assertEquals(PasscodeActivity.class.getName(), ask.getComponent().getClassName());
        // A wrong passcode brings the failure toast and starts no button screen.
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("passcode", "246800"));
        assertTrue(waitFor(() -> settings.getString(app.im.R.string.setup_passcode_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(settings).peekNextStartedActivityForResult());

        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("passcode", "135790"));
        Intent wait = next();
        assertEquals(ABKeyKeyInputActivity.class.getName(), wait.getComponent().getClassName());
        // The right passcode is handed to the button screen as its plain digits.
        assertEquals("135790", wait.getStringExtra("passcode"));
    }

    @Test
    public void aNewerFirmwareIsDownloadedAndWrittenToTheKey() throws Exception {
        bound();
        // Version 1.2.0 is published for the mcu; it is written to the key and the hint screen
        // opens.
        FirmwareService.publish("mcu", "1.2.0", "firmware image 1.2.0".getBytes());
        tap(R.id.abkey_update);
        assertTrue(waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null));
        assertEquals(ABKeyUpdateHintActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.2.0", BleKeyLink.simulatedKey().firmwareVersion);
        assertEquals(settings.getString(app.im.R.string.abkey_update_firmware_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFirmwareNoNewerThanTheKeysIsNotWritten() throws Exception {
        bound();
        // Version 1.0.0 is not newer, so the screen only shows the is-new toast, nothing opens and
        // the key keeps 1.0.0.
        FirmwareService.publish("mcu", "1.0.0", "firmware image 1.0.0".getBytes());
        tap(R.id.abkey_update);
        assertTrue(waitFor(() -> settings.getString(app.im.R.string.abkey_update_is_new).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(settings).peekNextStartedActivity());
        assertEquals("1.0.0", BleKeyLink.simulatedKey().firmwareVersion);
    }

    @Test
    public void theBoundKeyIsUnboundWithItsButton() throws InterruptedException {
        bound();
        assertEquals("Unbind", bindText().getText().toString());
        tap(R.id.abkey_bind);
        // Unbinding needs the key's button just as binding does; afterwards both the key's account
        // and her binding ID are null.
        pressKeyOn(next());
        confirm();
        assertTrue(waitFor(() -> "Bind".equals(bindText().getText().toString())));
        assertNull(BleKeyLink.simulatedKey().boundAccount);
        assertNull(UserManager.getInstance().getUserMe().getBindingID());
    }
}
