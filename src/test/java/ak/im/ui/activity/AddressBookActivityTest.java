package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("alice"), "");
        Group group = GroupManager.getInstance().getGroupBySimpleName(room.split("@")[0]);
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
        Field page = AddressBookActivity.class.getDeclaredField("groupFragment");
        page.setAccessible(true);
        ListView list = ((PublicGroupFragment) page.get(addressBook)).getView().findViewById(R.id.address_book_listview);
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Runners", ((TextView) row.findViewById(R.id.public_group_nickname_txt)).getText().toString());
    }
}
