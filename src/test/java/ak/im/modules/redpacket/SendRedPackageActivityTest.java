/*
 * Checks the red packet compose screen for a contact: a valid amount and title enable Confirm, and
 * a tap reaches the wallet, which answers with the unpaid toast. The second test makes sure that
 * an unparseable amount of "." does not leave Confirm dead once the amount is corrected. setUp
 * marks the wallet password as set so no password prompt comes first, and tearDown clears the mark
 * again.
 */
package ak.im.modules.redpacket;

import app.im.AliceAndBob;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.ui.activity.ChannelListActivity;
import app.im.R;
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
import org.robolectric.shadows.ShadowToast;

/** A red packet to a contact is checked with the wallet, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SendRedPackageActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        SignedIn.as("alice");
        SettingsHolder.newInstance().setSetPWd(1);
    }

    @After
    public void tearDown() {
        SettingsHolder.newInstance().setSetPWd(0);
        SignedIn.out();
    }

    @Test
    public void aRedPacketGetsTheUnpaidAnswer() throws Exception {
        SendRedPackageActivity activity = open();
        ((EditText) activity.findViewById(R.id.mETSum)).setText("5");
        ((EditText) activity.findViewById(R.id.mETTitle)).setText("Happy new year");
        // Confirm may be enabled only after the text changes are handled, so the test polls for it
        // before clicking.
        assertTrue(AliceAndBob.waitFor(() -> activity.findViewById(R.id.mBtnConfirm).isEnabled()));
        activity.findViewById(R.id.mBtnConfirm).performClick();
        String unpaid = activity.getString(app.im.R.string.utils_wallet_unpaid);
        // The wallet answers asynchronously, so the latest toast is polled until it matches the
        // unpaid text.
        assertTrue(AliceAndBob.waitFor(() -> unpaid.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** After an amount of just ".", which is no number, Confirm still asks the wallet once the amount is mended. */
    @Test
    public void confirmStillWorksAfterADotForAnAmount() throws Exception {
        SendRedPackageActivity activity = open();
        ((EditText) activity.findViewById(R.id.mETSum)).setText(".");
        ((EditText) activity.findViewById(R.id.mETTitle)).setText("Happy new year");
        assertTrue(AliceAndBob.waitFor(() -> activity.findViewById(R.id.mBtnConfirm).isEnabled()));
        activity.findViewById(R.id.mBtnConfirm).performClick();
        Thread.sleep(600); // past the button's guard against a double tap
        ((EditText) activity.findViewById(R.id.mETSum)).setText("5");
        // This second click must still reach the wallet; the test fails if the earlier "." left
        // the screen unable to confirm.
        activity.findViewById(R.id.mBtnConfirm).performClick();
        String unpaid = activity.getString(app.im.R.string.utils_wallet_unpaid);
        assertTrue(AliceAndBob.waitFor(() -> unpaid.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The red packet screen, as a chat with bob starts it. */
    private static SendRedPackageActivity open() {
        // start launches the screen through an intent, which is then taken from the host and
        // replayed into a built activity.
        ChannelListActivity host = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        SendRedPackageActivity.start(host.getIBaseActivity(), "bob", "single");
        Intent next = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SendRedPackageActivity.class, next).setup().get();
    }
}
