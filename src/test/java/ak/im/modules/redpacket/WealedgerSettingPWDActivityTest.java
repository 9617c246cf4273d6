/*
 * Checks that starting the red packet screen with no wallet password set shows a dialog whose
 * positive button leads to WealedgerSettingPWDActivity, and that a wrong account password there
 * makes the server refuse the new password. Secure mode is on during the test and off after it.
 */
package ak.im.modules.redpacket;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.ui.activity.ChannelListActivity;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;
import app.im.SignedIn;
import app.redpacket.SettingsHolder;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending a red packet without a wallet password leads to the password screen; with a wrong
 * account password the server refuses it, and none counts as set.
 */
@RunWith(RobolectricTestRunner.class)
public class WealedgerSettingPWDActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        SignedIn.as("alice");
        SecureMode.on();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        SignedIn.out();
    }

    @Test
    public void theWalletPasswordIsRefusedWithAWrongAccountPassword() throws Exception {
        ChannelListActivity host = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        SendRedPackageActivity.start(host.getIBaseActivity(), "bob", "single");
        // With no wallet password set, start shows this dialog at once; its positive button is
        // what opens the password screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(WealedgerSettingPWDActivity.class.getName(), next.getComponent().getClassName());

        WealedgerSettingPWDActivity activity = Robolectric.buildActivity(WealedgerSettingPWDActivity.class, next).setup().get();
        ((EditText) activity.findViewById(app.im.R.id.mETAccountPWD)).setText("wrong");
        ((EditText) activity.findViewById(app.im.R.id.mETDealPWD)).setText("123456");
        ((EditText) activity.findViewById(app.im.R.id.mETConfirmDealPWD)).setText("123456");
        // Both new password fields match, so the refusal is down to the account password.
        activity.findViewById(app.im.R.id.mBtnConfirm).performClick();
        // The toast shows the refusal text itself, polled because the answer comes asynchronously.
        assertTrue(AliceAndBob.waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the flag still reads 0, the same as when no password was ever set.
        assertEquals(0, SettingsHolder.newInstance().isSetPWd());
    }
}
