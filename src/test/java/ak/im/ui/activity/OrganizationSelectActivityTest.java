/*
 * Sets alice's department through the organisation tree: the server is seeded with departments,
 * the profile opens the organisation editor, which opens the selector. Tapping a department with
 * children opens them, tapping a leaf finishes the selector and fills the editor, and confirming
 * saves the choice on the server.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The own department, set from the profile: the organisation is browsed from its top, a
 * department with sub-departments opens them, and the one tapped is saved on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationSelectActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    /**
     * Measures and lays the list out at 480 by 800 on each call, so its view holders exist;
     * findViewHolderForAdapterPosition returns null for positions not laid out.
     */
    private static RecyclerView list(OrganizationSelectActivity select) {
        RecyclerView list = select.findViewById(R.id.organization_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // Reads the name text of the row at that position; it fails with a null pointer if the row
        // has no view holder.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void aDepartmentPickedInTheTreeIsSavedAsTheUsers() throws Exception {
        // The tree: Sales (id "1") and Support (id "3") under parent "0", and North (id "2") under
        // Sales.
        server.server.garderex().addDepartment("1", "0", "Sales");
        server.server.garderex().addDepartment("2", "1", "North");
        server.server.garderex().addDepartment("3", "0", "Support");
        LoginHelper.logIn("alice");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.layout_org).performClick();
        OrganizationEditActivity edit = Robolectric.buildActivity(OrganizationEditActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.select_organization_txt).performClick();
        OrganizationSelectActivity select = Robolectric.buildActivity(OrganizationSelectActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        // The top level holds 2 entries, Sales and Support; the list is re-read each round since
        // the adapter may not be set yet.
        assertTrue(AliceAndBob.waitFor(() -> list(select).getAdapter() != null && list(select).getAdapter().getItemCount() == 2));
        RecyclerView top = list(select);
        // The order of the two is not assumed: Sales is taken at position 0 if named there,
        // otherwise at 1.
        int sales = "Sales".equals(name(top, 0)) ? 0 : 1;
        top.findViewHolderForAdapterPosition(sales).itemView.performClick();
        // Opening Sales replaces the list with its one child, North.
        assertTrue(AliceAndBob.waitFor(() -> list(select).getAdapter().getItemCount() == 1 && "North".equals(name(list(select), 0))));
        list(select).findViewHolderForAdapterPosition(0).itemView.performClick();
        // North has no children, so tapping it finishes the selector, and the editor shows the
        // path "Sales/North".
        assertTrue(select.isFinishing());
        assertEquals("Sales/North", ((TextView) edit.findViewById(R.id.select_organization_txt)).getText().toString());
        edit.findViewById(R.id.input_cfm_btn).performClick();
        // Field 20 of alice on the server must read "2", North's id, once the editor's confirm is
        // tapped.
        assertTrue(AliceAndBob.waitFor(() -> "2".equals(server.server.garderex().publicField("alice", 20))));
    }
}
