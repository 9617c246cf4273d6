/*
 * Tests the box's member management screens. The first test keeps the list screen alive while the
 * add screen posts a member. It polls the main looper until the list fills, opens the member's
 * detail, deletes the member through the confirm dialog and polls until the list empties, checking
 * the server's box record at each stage. The second test names alice as box master in the
 * settings, logs her in to MainActivity and follows the mine tab's manager entry down to the
 * member list. tearDown logs out whoever was logged in.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.im.AliceAndBob.waitFor;
import static org.robolectric.Shadows.shadowOf;

import app.im.LoginHelper;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member added on the box's add screen reaches the box and shows in its list; deleting it on its page removes it from both. */
@RunWith(RobolectricTestRunner.class)
public class BoxTalkManageListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aMemberIsAddedListedAndDeleted() throws InterruptedException {
        BoxTalkManageListActivity list = Robolectric.buildActivity(BoxTalkManageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoxTalkManageListActivity.class)).setup().get();
        // The list stays created while the add screen runs, so its data is what the polling below
        // reads.
        BoxTalkManageAddActivity add = Robolectric.buildActivity(BoxTalkManageAddActivity.class,
                new Intent(list, BoxTalkManageAddActivity.class)).setup().get();
        ((EditText) add.findViewById(app.im.R.id.input_name)).setText("Carol");
        ((EditText) add.findViewById(app.im.R.id.input_account)).setText("carol01");
        ((EditText) add.findViewById(app.im.R.id.codeInput)).setText("Secret123");
        ((EditText) add.findViewById(app.im.R.id.input_phone)).setText("13800138000");
        add.findViewById(app.im.R.id.add).performClick();
        // Up to 400 rounds of 25 ms, about 10 seconds: each round runs pending main-looper tasks
        // and then sleeps so background replies can arrive. The loop stops early once the list has
        // an entry, and the asserts below fail if it ran out instead.
        for (int i = 0; i < 400 && list.getListData().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // getMembers returns maps; akeyid holds the account the member was added with.
        assertEquals("carol01", server.server.box().getMembers().get(0).get("akeyid"));
        assertEquals("Carol", list.getListData().get(0).getNickname());
        assertTrue(add.isFinishing());

        ListView members = list.findViewById(app.im.R.id.list);
        // Row 1 is clicked although the member is entry 0 of getListData.
        members.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        BoxTalkManageDetailActivity detail = Robolectric.buildActivity(BoxTalkManageDetailActivity.class, open).setup().get();
        detail.findViewById(app.im.R.id.delete).performClick();
        // Delete asks first, and the dialog's positive button confirms it.
        detail.getDialog().findViewById(app.im.R.id.akey_dialog_positive).performClick();
        // Same polling as above, this time until the list is empty.
        for (int i = 0; i < 400 && !list.getListData().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(server.server.box().getMembers().isEmpty());
        assertTrue(list.getListData().isEmpty());
        // After a deletion the detail screen starts the delete success screen.
        assertEquals(BoxTalkDeleteSuccessActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void theBoxsMasterOpensTheMembersFromTheMinePage() throws InterruptedException {
        // the box's settings name its master
        server.server.garderex().setSetting("box_master", "alice");
        // MainActivity is built from the intent LoginHelper.logIn returns for alice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        main.findViewById(app.im.R.id.tab_mine_layout).performClick();
        View entry = main.getMineFragment().getView().findViewById(app.im.R.id.start_manager_boxtalk);
        // The entry shows only for the box master and not at once, so the test waits for it
        // instead of reading it straight away.
        assertTrue(waitFor(() -> entry.getVisibility() == View.VISIBLE));
        entry.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BoxTalkManageActivity.class.getName(), open.getComponent().getClassName());
        BoxTalkManageActivity manage = Robolectric.buildActivity(BoxTalkManageActivity.class, open).setup().get();
        manage.findViewById(app.im.R.id.manage_member).performClick();
        assertEquals(BoxTalkManageListActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }
}
