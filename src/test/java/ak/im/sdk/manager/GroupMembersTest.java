/*
 * Checks group state against the server the rule runs: setUp signs alice in, creates a group with
 * bob and finds it by its simple name. Tests read members, roles and the owner, write the manager
 * map, ban and unban speaking, set an alias and resync, load one group into the temporary groups,
 * build vote member lists, sign in and read rankings, query receipts and pick targets. Each test
 * gets a fresh group; teardown resets the connection and destroys the database.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ak.db.DataBaseHelper;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.module.UserSignInfo;
import ak.smack.GroupAliasIq;
import app.im.ServerRule;
import app.im.SignedIn;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group's members as group users, its managers, aliases, one group's information, receipts
 * of its messages and its sign-in counts, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Group group;

    @Before
    public void logInAliceAndMakeAGroupWithBob() {
        SignedIn.as("alice");
        // createOneGroup returns the room name, from which the simple name is taken; assertNotNull
        // prints the room if the lookup fails.
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        assertNotNull(room, group);
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }

    @Test
    public void membersAreGroupUsersWithTheirRoles() {
        assertEquals(2, group.getMemberMap().size());
        assertEquals("group_owner", group.getMemberByName("alice").getGroupRole());
        // An ordinary member's role is an empty string, not null.
        assertEquals("", group.getMemberByName("bob").getGroupRole());
        // Members can be looked up by bare name or by full JID; both give bob.
        assertEquals("bob", group.getMemberByName("bob@" + AppConfigManager.getInstance().getXmppDomain()).getName());
        assertNull(group.getMemberByName("carol"));
        assertEquals("alice", group.getmOwner().getName());
        assertEquals(2, group.getRealGroupMemberCount());
        assertTrue(group.isComplete());

        // getSomeGroupUser leaves out the listed names; with alice excluded and a limit of 5, only
        // bob remains.
        List<GroupUser> others = group.getSomeGroupUser(new ArrayList<>(Collections.singletonList("alice")), 5);
        assertEquals(1, others.size());
        assertEquals("bob", others.get(0).getName());
    }

    @Test
    public void theManagerMapWritesThroughToTheManagerNames() {
        // Putting into the map from getmGroupManagerMap changes isManager and bob's role, so the
        // group reads that same map.
        group.getmGroupManagerMap().put("bob", group.getMemberByName("bob"));
        assertTrue(group.isManager("bob"));
        assertEquals("group_manager", group.getMemberByName("bob").getGroupRole());
        // Removing bob from the map undoes both.
        group.getmGroupManagerMap().remove("bob");
        assertFalse(group.isManager("bob"));
        assertTrue(group.getmGroupManagerMap().isEmpty());
    }

    @Test
    public void banningAMemberFromSpeakingIsUndone() {
        group.banSpeakForMember("bob");
        assertTrue(group.isMemberBanSpeak("bob"));
        group.cancelBanSpeakForMember("bob");
        assertFalse(group.isMemberBanSpeak("bob"));
    }

    @Test
    public void anAliasIsKeptByTheServerAndComesBackWithTheGroup() {
        // Setting an alias raises the group's version by one on the server and updates alice's
        // member nickname locally.
        long before = group.getmVersionCode();
        GroupAliasIq iq = GroupManager.getInstance().setGroupAlias(group.getSimpleName(), "Al");
        assertNotNull(iq);
        assertEquals("success", iq.result);
        assertEquals(before + 1, iq.getmGroupVersionCode());
        assertEquals("Al", group.getMemberByName("alice").getmNickname());

        // Clearing the local nicknames makes sure the alias seen afterwards comes from the sync,
        // which is called with -1 and must return 0.
        group.getMemberNicknames().clear();
        assertEquals(0, GroupManager.getInstance().syncGroupsListInfo(-1));
        Group synced = GroupManager.getInstance().getGroupBySimpleName(group.getSimpleName());
        assertEquals("Al", synced.getMemberNicknames().get("alice"));
        assertEquals("Al", synced.getMemberByName("alice").getmNickname());
    }

    @Test
    public void oneGroupsInformationIsLoadedIntoTheTemporaryGroups() {
        // The query must emit "success" and place the group among the temporary groups, where
        // getOneGroupFromTempGroup finds it.
        assertEquals("success", GroupManager.getInstance().queryGroupInfoRx(group.getSimpleName()).blockingFirst());
        Group temp = GroupManager.getInstance().getOneGroupFromTempGroup(group.getSimpleName());
        assertNotNull(temp);
        assertTrue(temp.isMember("bob"));
    }

    @Test
    public void formerMembersOfAVoteAreShownOutOfTheGroup() {
        ArrayList<GroupUser> list = new ArrayList<>();
        // Each call appends one entry; a null GroupUser with the name "carol" is added as someone
        // not in the group.
        GroupManager.getInstance().handleGroupUserForVoteAndReview(list, group.getMemberByName("bob"), "bob", 5);
        GroupManager.getInstance().handleGroupUserForVoteAndReview(list, null, "carol", 5);
        assertEquals(2, list.size());
        assertTrue(list.get(0).isInGroup());
        assertFalse(list.get(1).isInGroup());
        assertEquals("carol", list.get(1).getName());
    }

    @Test
    public void signInCountsComeWithTheRanking() {
        // Sign-in is switched on for the group first; signIn must then return code 0.
        assertEquals("success", GroupManager.getInstance().updateGroupInfoToServer(group,
                new String[]{"sign_in_switch"}, new String[]{"true"}));
        assertEquals(0, SignInManager.getInstance().signIn(group.getName(), true).getResult().getReturnCode());
        // After one sign-in alice is the only ranked user, with all and continuous counts of 1.
        List<UserSignInfo> ranks = GroupSignInfoManager.getInstance().getGroupSignInfoFromServer(group.getSimpleName(),
                Garderex.RankingType.ContinuousSignInCountDescType);
        assertEquals(1, ranks.size());
        assertEquals("alice", ranks.get(0).getUserMucSignInInfo().getUsername());
        assertEquals(1, ranks.get(0).getUserMucSignInInfo().getAllSigninCount());
        assertEquals(1, ranks.get(0).getUserMucSignInInfo().getContinuousSigninCount());
    }

    @Test
    public void aGroupMessageUnknownToTheServerHasNoReceipts() {
        // An id the server does not know gives null, not an empty status.
        assertNull(MessageManager.getInstance().queryMsgStatusFromServer(group.getSimpleName(), "no-such-id", "read"));
    }

    @Test
    public void pickedTargetsMayBeUsersOrGroups() {
        // The selected list lives in UserManager, so it is cleared before and after to keep other
        // tests from seeing these picks.
        UserManager.getInstance().clearSelectedUserList();
        // Groups and users go into the same selection list.
        UserManager.getInstance().addSelectedUserIntoList(group);
        UserManager.getInstance().addSelectedUserIntoList(new User("bob", "bob@" + AppConfigManager.getInstance().getXmppDomain()));
        assertTrue(UserManager.getInstance().isUserSelected(group));
        assertEquals(2, UserManager.getInstance().getSelectedUserList().size());
        UserManager.getInstance().removeSelectedUser(group);
        assertFalse(UserManager.getInstance().isUserSelected(group));
        UserManager.getInstance().clearSelectedUserList();
    }
}
