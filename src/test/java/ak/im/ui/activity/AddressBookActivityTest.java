/*
 * Two Robolectric tests of the address book screen against a ServerRule server. The first creates
 * a group as bob, gives it the subject Runners and marks it public, then signs out. Alice then
 * logs in, opens the address book from the contacts tab and checks the first row of the
 * public-group tab. The second test adds a Sales department and goes from the main screen's
 * group-chat entry through the user picker into the address book. It taps bob's row and expects
 * bob in UserManager's selected-user list, with indexOf locating the row by name.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** The address book the contacts tab opens: its public-group tab lists the server's public groups. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void thePublicGroupTabListsAnotherUsersPublicGroup() throws Exception {
        SignedIn.as("bob");
        // createOneGroup returns the room's JID; the part before '@' is the simple name that
        // getGroupBySimpleName takes.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("alice"), "");
        Group group = GroupManager.getInstance().getGroupBySimpleName(room.split("@")[0]);
        // The two arrays are parallel, each key paired with the value at the same index: subject
        // becomes Runners and is_public becomes true; the call must return the string success.
        assertEquals("success", GroupManager.getInstance().updateGroupInfoToServer(group,
                new String[]{"subject", "is_public"}, new String[]{"Runners", "true"}));
        SignedIn.out();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        main.findViewById(R.id.tab_contacts_layout).performClick();
        View book = main.getContactFragment().getView().findViewById(R.id.address_book_tv);
        book.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AddressBookActivity.class.getName(), open.getComponent().getClassName());
        AddressBookActivity addressBook = Robolectric.buildActivity(AddressBookActivity.class, open).setup().get();
        addressBook.findViewById(R.id.ll_tab_address_group).performClick();
        // groupFragment is private, so it is read by reflection to reach the public-group page's
        // list view.
        Field page = AddressBookActivity.class.getDeclaredField("groupFragment");
        page.setAccessible(true);
        ListView list = ((PublicGroupFragment) page.get(addressBook)).getView().findViewById(R.id.address_book_listview);
        // The list fills from the server asynchronously, so the test polls until an adapter exists
        // and holds at least one row.
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // Row 0 is built straight from the adapter with a null convertView, so the ListView never
        // needs to be laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Runners", ((TextView) row.findViewById(R.id.public_group_nickname_txt)).getText().toString());
    }

    @Test
    public void aMemberPickedInTheOrganisationJoinsTheNewGroupsSelection() throws Exception {
        // Gives the server's organisation a department named Sales before alice logs in.
        server.server.garderex().addDepartment("1", "0", "Sales");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
        main.findViewById(R.id.more_btn).performClick();
        Field more = MainActivity.class.getDeclaredField("morePopup");
        more.setAccessible(true);
        ((PopupWindow) more.get(main)).getContentView().findViewById(R.id.group_chat).performClick();
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.go_to_address).performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(AddressBookActivity.class.getName(), open.getComponent().getClassName());
        AddressBookActivity addressBook = Robolectric.buildActivity(AddressBookActivity.class, open).setup().get();
        ListView list = addressBook.findViewById(R.id.address_book_listview);
        // The adapter check comes first because indexOf reads the adapter without a null check;
        // indexOf returns -1 until bob's row is present.
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && indexOf(list, "bob") >= 0));
        int bob = indexOf(list, "bob");
        // Passes the built row, its position, and the same number as the id to the list's
        // item-click handling, as a real tap would.
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
        // The selected list's elements are cast to User before their names are compared.
        assertTrue(UserManager.getInstance().getSelectedUserList().stream().anyMatch(u -> "bob".equals(((User) u).getName())));
    }

    /**
     * Scans the adapter's rows in order and skips any item that is not a User. Returns the first
     * row whose name equals the given name exactly, or -1 when there is none or the adapter is
     * empty.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && name.equals(((User) item).getName())) return i;
        }
        return -1;
    }
}
