/*
 * Unit-checks how User derives organisation details from its public fields and how it keeps
 * labels, using plain objects and no server.
 */
package ak.im.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** What the contact screens read off users and groups: organisation, labels, members. */
public class ContactsModelTest {
    @Test
    public void theOrganisationComesFromThePublicInfo() {
        User u = new User("bob", "bob@im.local");
        u.setNickName("Bob");
        // With no department field the department reads 0, the new-group list is empty, and the
        // group-and-nickname string is just the nickname.
        assertEquals(0L, u.getmDepartment());
        assertTrue(u.getNewGroup().isEmpty());
        assertEquals("Bob", u.getGroupAndNickName());

        // Writing straight into the map from getPublicFields changes what the derived getters
        // return, and the department string "42" is read as the long 42.
        u.getPublicFields().put(User.FIELD_DEPARTMENT, "42");
        u.getPublicFields().put(User.FIELD_GROUP, "Team A");
        u.getPublicFields().put(User.FIELD_DUTY, "Engineer");
        assertEquals(42L, u.getmDepartment());
        assertEquals("Team A", u.getmGroup());
        // Duty and group are joined with a space, and the nickname takes the group in brackets, as
        // in "Bob(Team A)".
        assertEquals("Engineer Team A", u.getDutyDepart());
        assertEquals("Bob(Team A)", u.getGroupAndNickName());
        assertEquals(1, u.getNewGroup().size());
        assertEquals(42L, u.getNewGroup().get(0).getId());
        assertEquals("Engineer", u.getNewGroup().get(0).getDuty());
    }

    @Test
    public void labelsAreKeptAsAJsonArray() {
        User u = new User("bob", "bob@im.local");
        assertTrue(u.getLabelArray().isEmpty());
        JSONArray labels = new JSONArray();
        labels.add("friendly");
        labels.add("colleague");
        u.setLabelArray(labels);
        assertEquals(Arrays.asList("friendly", "colleague"), new ArrayList<Object>(u.getLabelArray()));
        // An empty label array leaves getLabel null, not an empty string.
        u.setLabelArray(new JSONArray());
        assertNull(u.getLabel());
    }

}
