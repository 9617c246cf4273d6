/*
 * Opens alice's privacy settings and shows the block list, then tests both directions. Picking bob
 * through the chooser's result and confirming the dialog blocks him; tapping his row and choosing
 * the dialog's last action unblocks him. The shown list is read from the recycler view's adapter,
 * and the server's block list is fetched again through UserManager after each change. The settings
 * activity is shared through a field set up in openBlockList.
 */
package app.blocklist;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.PrivacySettingActivity;
import app.im.R;
import app.im.ServerRule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Blocking a user from the privacy settings' block list, and unblocking them from their row. */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    private PrivacySettingActivity settings;

    @Before
    public void openBlockList() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacySettingActivity.class);
        settings = Robolectric.buildActivity(PrivacySettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.btn_block).performClick();
        // Runs work posted by the click so the block list is on screen before the test looks for
        // its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }


    private RecyclerView rows() {
        return settings.findViewById(app.im.R.id.recycle_view);
    }

    @Test
    public void aChosenUserIsBlockedAndUnblocked() throws InterruptedException {
        settings.findViewById(app.im.R.id.btn_add).performClick();
        // The add button starts the chooser for a result; its purpose extra says the choice is for
        // blocking.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("block_users", pick.intent.getStringExtra("purpose"));
        // receiveResult hands back the chooser's answer as if bob were picked, matched to the
        // intent the activity started.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("choose_data", new String[]{"bob"}));
        // The block is made only once this confirmation dialog is accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        // One adapter item means bob's row is listed.
        assertTrue(waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 1));
        // The refresh must return zero before the server's copy of the block list is read.
        assertEquals(0, UserManager.getInstance().refreshBlockList());
        assertEquals(Collections.singletonList("bob"), UserManager.getInstance().getBlockData().getData());

        RecyclerView list = rows();
        // Measuring and laying out the list creates its child views; without them getChildAt(0)
        // would have no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        list.getChildAt(0).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        ViewGroup actions = offer.findViewById(app.im.R.id.root_view);
        // The last view in the dialog's root is tapped as the unblock action.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        assertTrue(waitFor(() -> rows().getAdapter().getItemCount() == 0));
        assertEquals(0, UserManager.getInstance().refreshBlockList());
        assertTrue(UserManager.getInstance().getBlockData().getData().isEmpty());
    }
}
