/*
 * Keeps the account's groups in memory, keyed by simple name (the room JID's local part), and
 * mirrors them as JSON rows in the im_group table. fromInfo and applyProperties rebuild groups
 * from the server's GroupInfo messages. Sync, create, invite, join, quit, settings and owner
 * transfer each call the server through GarderexCall, then write the result back with
 * addGroupIntoRamAndDB and announce it with EventBus events or broadcasts. initDbHelper has to run
 * before initGroupLocal, and until it does, saves change memory only. Searched or singly looked-up
 * groups, loaded votes and reviews, and receipt member lists each sit in their own map or list for
 * the screens.
 */
package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.PublicGroupInfo;
import ak.im.module.ReviewIndex;
import ak.im.module.User;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.smack.GarderexCall;
import app.event.GroupInfoChangedEvent;
import app.im.ContextBroadcaster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Garderex;
import com.google.gson.Gson;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * The account's groups: XEP-0045 rooms whose members, managers and settings the server keeps.
 * They are stored in the account's database and synced with the server; votes and reviews of a
 * group go through here too.
 */
public class GroupManager {
    private static final String TAG = "GroupManager";
    /**
     * One row per group, written by save and removed by delete: the name column holds the group's
     * name (its room JID when fromInfo built it), and the data column holds the whole Group as
     * Gson JSON.
     */
    private static final String TABLE = "im_group";
    /**
     * One Gson serves every row read and write; a Gson instance can be shared between threads.
     */
    private static final Gson GSON = new Gson();
    private static final GroupManager INSTANCE = new GroupManager();

    /**
     * Volatile so that a helper set by initDbHelper on one thread is seen by the others. Each
     * method copies it into a local once, so its null check and its use see the same helper.
     */
    private volatile DataBaseHelper dbHelper;
    /** The account's groups, by simple name. */
    private final ConcurrentHashMap<String, Group> groups = new ConcurrentHashMap<>();
    /** Groups seen in a search that the account is not in, by simple name. */
    private final ConcurrentHashMap<String, Group> tempGroups = new ConcurrentHashMap<>();
    /**
     * The last array given to setmTempGroups. Its groups are also copied into tempGroups, and the
     * lookups read only tempGroups.
     */
    private SparseArray<Group> mTempGroups = new SparseArray<>();
    /** Votes that were shown, by id. */
    private final Map<Long, Garderex.MucVoteInfo> votes = new ConcurrentHashMap<>();
    /**
     * Reviews kept by generateReview, keyed by review id, for getReview.
     */
    private final Map<Long, Garderex.MucReviewInfo> reviews = new ConcurrentHashMap<>();

    /**
     * Eager singleton created at class load; every caller shares its maps.
     */
    public static GroupManager getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- names

    /** Whether the JID is a group's room. */
    public static boolean isGroupJid(String jid) {
        return jid != null && jid.contains("@conference.");
    }

    /** The room JID of the group (given by simple name or JID). */
    public String groupJid(String nameOrJid) {
        if (nameOrJid == null) return null;
        if (nameOrJid.contains("@")) return MessageManager.bare(nameOrJid);
        return nameOrJid + "@conference." + AppConfigManager.getInstance().getXmppDomain();
    }

    /** The room JID's local part. */
    public String getSimpleNameByGroupname(String groupName) {
        if (groupName == null) return null;
        int at = groupName.indexOf('@');
        return at < 0 ? groupName : groupName.substring(0, at);
    }

    // ---------------------------------------------------------------- storage

    public void initDbHelper(DataBaseHelper helper) {
        // Clearing the map stops groups of an earlier helper (another account) from surviving.
        // initGroupLocal must follow to refill it from the new database.
        dbHelper = helper;
        groups.clear();
    }

    /**
     * Each row's data column is parsed back into a Group with the shared Gson.
     * getColumnIndexOrThrow throws when the cursor has no data column.
     */
    private static Group mapRow(Cursor c, int i) {
        return GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), Group.class);
    }

    /** Loads the stored groups. */
    public void initGroupLocal() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        // Rows are keyed by each group's simple name, so a row whose simple name is already in
        // memory replaces that entry.
        for (Group g : db.queryForList(GroupManager::mapRow, "SELECT * FROM im_group", null)) {
            groups.put(g.getSimpleName(), g);
        }
    }

    /**
     * Writes the name and JSON through DataBaseHelper.replace. With no helper set yet, or a null
     * group, nothing is written and the group lives only in memory.
     */
    private void save(Group g) {
        DataBaseHelper db = dbHelper;
        if (db == null || g == null) return;
        ContentValues v = new ContentValues();
        v.put("name", g.getName());
        v.put("data", GSON.toJson(g));
        db.replace(TABLE, v);
    }

    /**
     * Memory is cleared first and the row second, matched by the group's name. With no helper only
     * the memory entry goes.
     */
    private void delete(Group g) {
        groups.remove(g.getSimpleName());
        DataBaseHelper db = dbHelper;
        if (db != null) db.deleteByCondition(TABLE, "name=?", new String[]{g.getName()});
    }

    /**
     * Memory is updated before the database, so readers of groups see the change even when no
     * helper is set; a null group is ignored.
     */
    public void addGroupIntoRamAndDB(Group g) {
        if (g == null) return;
        groups.put(g.getSimpleName(), g);
        save(g);
    }

    /** Stores the group; the changed fields (ja) are those the caller changed. */
    public void updateGroupBasicInfoToDB(Group g, JSONArray changedFields) {
        addGroupIntoRamAndDB(g);
    }

    public void updateGroupMembersInfoInDB(Group g) {
        addGroupIntoRamAndDB(g);
    }

    public Group getGroupBySimpleName(String simpleName) {
        return simpleName == null ? null : groups.get(getSimpleNameByGroupname(simpleName));
    }

    public ArrayList<Group> getAllGroup() {
        // A fresh copy, so callers can iterate it while a sync adds or deletes groups in the live
        // map.
        return new ArrayList<>(groups.values());
    }

    public boolean isGroupExist(String simpleName) {
        return getGroupBySimpleName(simpleName) != null;
    }

    public boolean groupExists(String jid) {
        return isGroupExist(getSimpleNameByGroupname(jid));
    }

    public boolean isMemberInGroupByName(String member, String groupName) {
        // A group unknown on this device counts as not having the member.
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(groupName));
        return g != null && g.isMember(member);
    }

    /** Whether the user may destroy messages in the group: the group allows it, or the user runs it. */
    public boolean isAllowRemoteDestroy(String groupJid, String userName) {
        // An unknown group gives false. Otherwise either the group-wide flag or the user being
        // owner or manager is enough.
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(groupJid));
        if (g == null) return false;
        return g.isAllowRemoteDestroy() || g.isOwnerOrManager(userName);
    }

    /** Whether this account may not see the group's members (hidden from ordinary members). */
    public boolean isLimitedByMemberHideProperty(String simpleName) {
        Group g = getGroupBySimpleName(simpleName);
        // Owners and managers are exempt, so the hiding applies only to ordinary members; an
        // unknown group gives false.
        return g != null && g.isMemberHide() && !g.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
    }

    /** Whether this account is banned from speaking in the group. */
    public boolean isLimitedInBanMode(String simpleName) {
        Group g = getGroupBySimpleName(simpleName);
        // The check is made for this account's configured username; an unknown group gives false.
        return g != null && g.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
    }

    /** The member's name as this group shows it: its nickname here, else its display name. */
    public String getDisplayNickForGroupMember(Group g, String member, Context context) {
        // Nicknames are keyed by the name UserManager.nameOf gives for the member. An empty
        // nickname falls through to the user's display name, and a user unknown here falls back to
        // that plain name.
        String name = UserManager.nameOf(member);
        if (g != null) {
            String nick = g.getMemberNicknames().get(name);
            if (!TextUtils.isEmpty(nick)) return nick;
        }
        User u = UserManager.getInstance().getUserInfoByNameForGroup(name);
        return u == null ? name : u.getDisplayName();
    }

    /** The room's MultiUserChat on the current connection; null when not connected. */
    public MultiUserChat getMUC(String groupJid) {
        // Without a connection or a JID there is no room object. groupJid accepts a simple name or
        // a JID, and a string JidCreate cannot parse ends in the catch with null.
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || groupJid == null) return null;
        try {
            return MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(groupJid(groupJid)));
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    public Group getOneGroupFromTempGroup(String simpleName) {
        // An exact key lookup: unlike getGroupBySimpleName, a full JID is not stripped and finds
        // nothing.
        return simpleName == null ? null : tempGroups.get(simpleName);
    }

    public void setmTempGroups(SparseArray<Group> temp) {
        // A null array becomes an empty one. Groups are added to tempGroups, never removed from it
        // here, so entries from earlier searches stay; null slots are skipped.
        mTempGroups = temp == null ? new SparseArray<>() : temp;
        for (int i = 0; i < mTempGroups.size(); i++) {
            Group g = mTempGroups.valueAt(i);
            if (g != null) tempGroups.put(g.getSimpleName(), g);
        }
    }

    // ---------------------------------------------------------------- from the server

    /** Reads a group from the server's description. */
    Group fromInfo(Garderex.GroupInfo info) {
        // When the group is already stored, that same instance is changed in place, so anyone
        // holding it sees the new values before any save. A new Group is made only for groups not
        // known here.
        Group g = getGroupBySimpleName(info.getName());
        if (g == null) g = new Group();
        g.setSimpleName(info.getName());
        g.setName(groupJid(info.getName()));
        g.setNickName(info.getSubject());
        g.setOwner(info.getOwner());
        g.setAvatarUrl(info.getAvatarUrl());
        g.setmVersionCode(info.getVersionCode());
        // The lists are replaced with copies of the server's lists, not merged.
        g.setMemberListName(new ArrayList<>(info.getMemberList()));
        g.setManagerNames(new ArrayList<>(info.getManagerList()));
        // Clearing before refilling drops aliases the server no longer sends.
        g.getMemberNicknames().clear();
        for (Garderex.MemberAlias a : info.getMemberAliasList()) g.getMemberNicknames().put(a.getUsername(), a.getAlias());
        // Applied last, so settings present in the properties (subject, avatar, managers) override
        // the base fields set above.
        applyProperties(g, info.getProperties());
        return g;
    }

    /** Applies the settings that are present to the group. */
    static void applyProperties(Group g, Garderex.MucRoomSetPropertiesRequest p) {
        if (p.hasAkeyid()) g.setAkeyId(p.getAkeyid());
        if (p.hasSubject()) g.setNickName(p.getSubject());
        if (p.hasAvatarUrl()) g.setAvatarUrl(p.getAvatarUrl());
        if (p.hasSecurity()) g.setSecurity(p.getSecurity());
        if (p.hasNews()) g.setNews(p.getNews());
        if (p.hasAkeyidsearch()) g.setAllowSearchByAkeyId(p.getAkeyidsearch());
        if (p.hasOnlyAudio()) g.setOnlyAudio(p.getOnlyAudio());
        if (p.hasOnlyOwnerVoice()) g.setOnlyOwnerVoice(p.getOnlyOwnerVoice());
        if (p.hasScreenshotPunish()) g.setScreenShotPunish(p.getScreenshotPunish());
        if (p.hasReadonlyScreenshotPunish()) g.setReadScreenShotPunish(p.getReadonlyScreenshotPunish());
        if (p.hasIsPublic()) g.setPubilcGroup(p.getIsPublic());
        // Inverted mapping: members allowed to send top messages means the blackboard is not
        // forbidden.
        if (p.hasMemberSendTopMessage()) g.setForbiddenBlackBoard(!p.getMemberSendTopMessage());
        if (p.hasAutoRequestAgree()) g.setAllowJoinDirect(p.getAutoRequestAgree());
        if (p.hasRemoteDestroyAllowed()) g.setAllowRemoteDestroy(p.getRemoteDestroyAllowed());
        if (p.hasMemberHide()) g.setMemberHide(p.getMemberHide());
        if (p.hasBanViewMemberInfo()) g.setForbiddenCheckMemInfo(p.getBanViewMemberInfo());
        if (p.hasForbiddenBurn()) g.setForbiddenBurn(p.getForbiddenBurn());
        if (p.getBanSpeakMembersCount() > 0 || p.getEmptyBanSpeakMembers()) g.setBanSpeakMembers(new ArrayList<>(p.getBanSpeakMembersList()));
        if (p.hasGroupInfoProhibited()) g.setProhibitedGroupInfo(p.getGroupInfoProhibited());
        if (p.hasAllowMembersVote()) g.setAllowMembersVote(p.getAllowMembersVote());
        if (p.hasForbidModGroupNickname()) g.setProhibitedNickname(p.getForbidModGroupNickname());
        if (p.hasSignInAuto()) g.setAutoOfSign(p.getSignInAuto());
        if (p.hasSignInMessage()) g.setPasswordOfSign(p.getSignInMessage());
        if (p.hasSignInPublic()) g.setPublicOfSign(p.getSignInPublic());
        if (p.hasSignInSwitch()) g.setOpenOfSign(p.getSignInSwitch());
        if (p.hasLeaveGroupRemind()) g.setLeaveGroupRemind(p.getLeaveGroupRemind());
        if (p.hasAllowMembersSendCards()) g.setAllowSendCard(p.getAllowMembersSendCards());
        // The enum is stored as its wire number; setProperty turns that number back into the enum.
        if (p.hasSendMessageLimit()) g.setSpeakFrenquency(p.getSendMessageLimit().getNumber());
        if (p.hasGroupMessageStoreDay()) g.setGroupMessageStoreDay(p.getGroupMessageStoreDay());
        if (p.hasStorageDayType()) g.setStorageDaySetType(p.getStorageDayType().getNumber());
        if (p.hasAllowMembersVoip()) g.setGroupMuc(p.getAllowMembersVoip());
        if (p.getMucroomManagersCount() > 0 || p.getEmptyMucroomManagers()) g.setManagerNames(new ArrayList<>(p.getMucroomManagersList()));
    }

    /** The version of the account's group list that this device has. */
    public long getGroupListVersionCode() {
        // The version is kept in SyncManager under the key "groups", shared with
        // updateGroupsListSyncInfo.
        return SyncManager.getSingleton().getSyncInfoVersionCode("groups");
    }

    public void updateGroupsListSyncInfo(long listVersion) {
        SyncManager.getSingleton().updateSyncInfo("groups", listVersion);
    }

    /**
     * Reloads the account's groups from the server: new and changed ones are stored, those the
     * account left are dropped. 0 on success.
     */
    public int syncGroupsListInfo(long listVersion) {
        try {
            Garderex.GroupListResponse r = GarderexCall.call("grouplist", Garderex.GroupListRequest.getDefaultInstance(),
                    Garderex.GroupListResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            List<String> names = new ArrayList<>();
            List<String> unknown = new ArrayList<>(); // members not known here (one let in on request), asked of the server for their names
            for (Garderex.GroupInfo info : r.getGroupList()) {
                Group g = fromInfo(info);
                names.add(g.getSimpleName());
                addGroupIntoRamAndDB(g);
                // Each member not known to UserManager is collected once, whichever group lists
                // it.
                for (String m : info.getMemberList()) if (UserManager.getInstance().getUserInfoByName(m) == null && !unknown.contains(m)) unknown.add(m);
            }
            // All unknown members go in one request, as a comma-joined list of names.
            if (!unknown.isEmpty()) UserManager.getInstance().getStrangerFromServer(TextUtils.join(",", unknown));
            // Iterates over a copy because delete removes from groups. Any stored group missing
            // from the answer is deleted, including one stored only locally.
            for (Group g : new ArrayList<>(groups.values())) {
                if (!names.contains(g.getSimpleName())) delete(g);
            }
            // The list version is saved only after every group is stored, so an exception earlier
            // leaves the old version in place.
            updateGroupsListSyncInfo(r.getListVersion());
            EventBusUtils.sendEvent(new event.GroupRefreshEvent());
            Context ctx = ContextBroadcaster.get();
            // The broadcast is skipped when no context is registered; the EventBus event above is
            // still sent.
            if (ctx != null) ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ACTION_GROUPS_UPDATED));
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    /** Creates a group with the members (account names or JIDs); its room JID, or the reason it failed. */
    public String createOneGroup(List<String> members, String reason) {
        // The request's members are account names. A nonzero code returns the server's description
        // in place of a room JID, and an exception returns "failed".
        try {
            Garderex.GroupCreateRequest.Builder q = Garderex.GroupCreateRequest.newBuilder();
            List<String> names = new ArrayList<>();
            // Entries are read as Object and passed through String.valueOf, then
            // UserManager.nameOf, so JIDs and plain names both end up as account names.
            for (Object m : members) names.add(UserManager.nameOf(String.valueOf(m)));
            String subject = groupSubject(names);
            q.setSubject(subject).addAllMember(names);
            Garderex.GroupCreateResponse r = GarderexCall.call("groupcreate", q.build(), Garderex.GroupCreateResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getDescription();
            Group g = fromInfo(r.getGroup());
            // The created group is stored at once, without waiting for the next sync.
            addGroupIntoRamAndDB(g);
            EventBusUtils.sendEvent(new event.GroupCreatedEvent(g.getName()));
            return g.getName();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    /** As createOneGroup, for users given as objects. */
    public String createOneGroupByUserObj(List<User> users, String reason) {
        List<String> names = new ArrayList<>();
        // Entries are checked one by one: a User contributes its name and anything else its string
        // value.
        for (Object u : users) names.add(u instanceof User ? ((User) u).getName() : String.valueOf(u));
        return createOneGroup(names, reason);
    }

    /** The subject a new group gets: its first members' names. */
    private String groupSubject(List<String> names) {
        StringBuilder sb = new StringBuilder();
        List<String> all = new ArrayList<>();
        all.add(AppConfigManager.getInstance().getUsername());
        all.addAll(names);
        for (int i = 0; i < all.size() && i < 4; i++) {
            User u = UserManager.getInstance().getUserInfoByName(all.get(i));
            if (sb.length() > 0) sb.append(", ");
            sb.append(u == null ? all.get(i) : u.getDisplayName());
        }
        return sb.toString();
    }

    /**
     * Shared by invite, quit and join. The group name is reduced to its simple name and each
     * member to an account name. The result is "success" on return code 0, the server's
     * description otherwise, or "failed" when the call throws.
     */
    private String memberRequest(String element, String name, List<String> members, String tips) {
        try {
            Garderex.GroupMemberRequest.Builder q = Garderex.GroupMemberRequest.newBuilder().setName(getSimpleNameByGroupname(name));
            if (members != null) for (Object m : members) q.addMember(UserManager.nameOf(String.valueOf(m)));
            if (tips != null) q.setTips(tips);
            Garderex.SdkOpResponse r = GarderexCall.call(element, q.build(), Garderex.SdkOpResponse::parseFrom);
            return r.getResult().getReturnCode() == 0 ? "success" : r.getResult().getDescription();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    /** Adds the users (JIDs) to the group; "success" or the reason. */
    public String inviteMemberIntoExistGroup(String groupName, List<String> userJids) {
        String r = memberRequest("groupinvite", groupName, userJids, null);
        // After a successful invite the whole group list is reloaded, so the new members appear in
        // the stored group.
        if ("success".equals(r)) syncGroupsListInfo(-1);
        return r;
    }

    /** Leaves the group; "success" or the reason. */
    public String quitFromExistGroup(String simpleName) {
        // The group stays on this device; handleExitGroupResult removes it once the result is
        // known.
        return memberRequest("groupquit", simpleName, null, null);
    }

    /** After leaving, the group and its messages go from this device. */
    public void handleExitGroupResult(Group g, String result) {
        // Any result other than "success", or a null group, leaves everything as it is.
        if (g == null || !"success".equals(result)) return;
        delete(g);
        // Runs after the group itself is deleted, so the group's session messages go too.
        MessageManager.getInstance().deleteSessionMessage(g.getName(), true);
        EventBusUtils.sendEvent(new event.GroupRefreshEvent());
        EventBusUtils.sendEvent(new app.event.GroupDismissEvent(g.getSimpleName(), 2)); // its screens close
    }

    /** Asks to join the group (with the note); "success" when in, else the reason. */
    public String sendJoinGroupRequest(String simpleName, String tips) {
        return memberRequest("groupjoin", simpleName, null, tips);
    }

    /** After a join request, the group list is reloaded so that a joined group shows. */
    public void handleRequestJoinGroupResult(String result) {
        if ("success".equals(result)) syncGroupsListInfo(-1);
    }

    public void handleRequestJoinGroupResult(event.JoinGroupResultEvent result) {
        // A null event is ignored; otherwise its result text goes through the same "success"
        // check.
        if (result != null) handleRequestJoinGroupResult(result.result);
    }

    /** A page of public groups with the keyword. */
    public PublicGroupInfo queryPublicGroup(String keyword, int page, int pageSize, boolean fromServer) {
        // A result is returned even when the call fails: then it has an empty group list and the
        // default total count.
        PublicGroupInfo info = new PublicGroupInfo();
        info.mGroups = new ArrayList<>();
        try {
            Garderex.GroupListResponse r = GarderexCall.call("publicgroups", Garderex.PublicGroupQueryRequest.newBuilder()
                    .setKeyword(keyword == null ? "" : keyword).setPage(page).setPageSize(pageSize).build(), Garderex.GroupListResponse::parseFrom);
            for (Garderex.GroupInfo gi : r.getGroupList()) {
                // A group already joined keeps its stored object, so public listing data does not
                // go through fromInfo onto it. Known groups still go into tempGroups, next to the
                // unknown ones.
                Group g = getGroupBySimpleName(gi.getName()) != null ? getGroupBySimpleName(gi.getName()) : fromInfo(gi);
                tempGroups.put(g.getSimpleName(), g);
                info.mGroups.add(g);
            }
            info.mTotalCount = r.getTotalCount();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
        return info;
    }

    /**
     * Changes the group's settings named by the keys (the names the group's stored fields have,
     * such as "black_board" or "group_speak_frequency", or the settings' proto names) to the
     * values. "success" or the reason.
     */
    public String updateGroupInfoToServer(Group g, String[] keys, String[] values) {
        // Builds one request from the key and value pairs taken by index, so values needs at least
        // as many entries as keys; a shorter array throws and ends as "failed". Unknown keys are
        // only logged and left out.
        try {
            Garderex.MucRoomSetPropertiesRequest.Builder p = Garderex.MucRoomSetPropertiesRequest.newBuilder();
            for (int i = 0; i < keys.length; i++) setProperty(p, keys[i], values[i]);
            Garderex.GroupSetResponse r = GarderexCall.call("groupset", Garderex.GroupSetRequest.newBuilder()
                    .setName(g.getSimpleName()).setProperties(p).build(), Garderex.GroupSetResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getDescription();
            // The request that was sent is applied locally with the same has-checks, so only the
            // settings sent change on this device.
            applyProperties(g, p.build());
            keepChanged(g, r);
            return "success";
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    /** Keeps a group that the server changed, at the version it answered, and tells the screens. */
    private void keepChanged(Group g, Garderex.GroupSetResponse r) {
        // Stores the version the server answered, saves the group, records the new list version,
        // then notifies EventBus listeners and broadcasts a refresh for the group's name.
        g.setmVersionCode(r.getVersionCode());
        addGroupIntoRamAndDB(g);
        updateGroupsListSyncInfo(r.getListVersion());
        EventBusUtils.sendEvent(new GroupInfoChangedEvent(g));
        ContextBroadcaster.sendRefreshGroupInfoBrocast(g.getName());
    }

    public Observable<String> updateGroupInfoToServerWithRx(Group g, String[] keys, String[] values) {
        // Nothing is sent until subscription, and each subscription sends the request again.
        return Observable.fromCallable(() -> updateGroupInfoToServer(g, keys, values));
    }

    /**
     * Hands the group over to its member newOwner; "success" or the server's reason. The group
     * changes here as the server's push would change it (unless that push came first).
     */
    public String transferGroupOwner(String simpleName, String newOwner) {
        // An unknown group gives "failed" without contacting the server.
        Group g = getGroupBySimpleName(simpleName);
        if (g == null) return "failed";
        try {
            Garderex.GroupSetResponse r = GarderexCall.call("groupset", Garderex.GroupSetRequest.newBuilder()
                    .setName(simpleName).setOwner(newOwner).build(), Garderex.GroupSetResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getDescription();
            // If a server push already set the new owner, the local change, tips line and
            // notifications are skipped, so they happen once.
            if (!newOwner.equals(g.getOwner())) {
                // Read before setOwner, because the tips line needs both the old and the new
                // owner.
                String oldOwner = g.getOwner();
                g.setOwner(newOwner);
                // The new owner is taken off the manager map, since owner and manager are kept
                // apart.
                g.getmGroupManagerMap().remove(newOwner);
                generateTransferGroupOnwerTipsMessage(oldOwner, g);
                keepChanged(g, r);
            }
            return "success";
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    /** Sets one setting by its proto field name from text. */
    private static void setProperty(Garderex.MucRoomSetPropertiesRequest.Builder p, String key, String value) {
        // Only "true" (any case) or "1" count as true. Any other text, such as "yes" or "0", is
        // false; it matters only for the boolean keys.
        boolean b = "true".equalsIgnoreCase(value) || "1".equals(value);
        // A null key throws here, and updateGroupInfoToServer turns that into "failed".
        switch (key) {
            case "akeyid": p.setAkeyid(value); break;
            case "subject": p.setSubject(value); break;
            // Several keys share a case, so both the stored field names and the proto names are
            // accepted.
            case "avatar_url": case "avatarUrl": p.setAvatarUrl(value); break;
            case "security": p.setSecurity(b); break;
            case "news": p.setNews(value); break;
            case "akeyidsearch": case "akeyidsearchswitch": p.setAkeyidsearch(b); break;
            case "only_audio": p.setOnlyAudio(b); break;
            case "only_owner_voice": p.setOnlyOwnerVoice(b); break;
            case "screenshot_punish": p.setScreenshotPunish(b); break;
            case "readonly_screenshot_punish": case "read_screenshot_punish": p.setReadonlyScreenshotPunish(b); break;
            case "is_public": case "public_group": p.setIsPublic(b); break;
            // No inversion on the way out; applyProperties inverts this value into the
            // forbidden-blackboard flag.
            case "member_send_top_message": case "black_board": p.setMemberSendTopMessage(b); break;
            case "auto_request_agree": case "join_direct": p.setAutoRequestAgree(b); break;
            case "remote_destroy_allowed": case "remoteDestroyAllowed": p.setRemoteDestroyAllowed(b); break;
            case "member_hide": case "memberHide": p.setMemberHide(b); break;
            case "ban_view_member_info": case "forbidden_check_mem_info": p.setBanViewMemberInfo(b); break;
            case "forbidden_burn": p.setForbiddenBurn(b); break;
            case "group_info_prohibited": p.setGroupInfoProhibited(b); break;
            case "allow_members_vote": case "group_info_allow_members_vote": p.setAllowMembersVote(b); break;
            case "forbid_mod_group_nickname": case "group_nickname_prohibited": p.setForbidModGroupNickname(b); break;
            case "sign_in_auto": p.setSignInAuto(b); break;
            case "sign_in_message": p.setSignInMessage(value); break;
            case "sign_in_public": p.setSignInPublic(b); break;
            case "sign_in_switch": p.setSignInSwitch(b); break;
            case "leave_group_remind": p.setLeaveGroupRemind(b); break;
            case "allow_members_send_cards": case "group_allow_send_card": p.setAllowMembersSendCards(b); break;
            // The number comes from parseInt, and forNumber returns null for a number the enum
            // lacks. Protobuf setters reject null, so such a value ends the update as "failed".
            case "send_message_limit": case "group_speak_frequency": p.setSendMessageLimit(Garderex.SendMessageLimit.forNumber(parseInt(value))); break;
            case "group_message_store_day": p.setGroupMessageStoreDay(parseInt(value)); break;
            case "storage_day_type": case "group_info_storage_day_type": p.setStorageDayType(Garderex.StorageDayType.forNumber(parseInt(value))); break;
            case "allow_members_voip": case "allow_group_muc": p.setAllowMembersVoip(b); break;
            case "ban_speak_members": case "ban_speak_mems":
                // An empty value sends the explicit empty flag, which clears the list. Otherwise
                // the value is split on commas and trimmed, so "a, b" adds "a" and "b".
                if (TextUtils.isEmpty(value)) p.setEmptyBanSpeakMembers(true);
                else for (String m : value.split(",")) p.addBanSpeakMembers(m.trim());
                break;
            case "mucroom_managers": case "group_manager":
                if (TextUtils.isEmpty(value)) p.setEmptyMucroomManagers(true);
                else for (String m : value.split(",")) p.addMucroomManagers(m.trim());
                break;
            default:
                Log.w(TAG, "unknown group setting:" + key);
        }
    }

    /**
     * Surrounding spaces are trimmed, so " 7 " gives 7. Null or non-numeric text gives 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- tips and attention

    /** The tips line shown when the group's owner changed from oldOwner to the group's owner. */
    public void generateTransferGroupOnwerTipsMessage(String oldOwner, Group g) {
        // Both names go through the group's nicknames first. The tips message is made in the
        // group's session with the new owner's JID as sender and the current time.
        Context ctx = ContextBroadcaster.get();
        String from = getDisplayNickForGroupMember(g, oldOwner, ctx);
        String to = getDisplayNickForGroupMember(g, g.getOwner(), ctx);
        String content = ResourceUtils.getString(ContextBroadcaster.getResource(), app.im.R.string.sdk_group_owner_transferred, from, to);
        MessageManager.getInstance().generateOneTipsMessage(GardeRexUtils.jidOfName(g.getOwner()), g.getName(), "group",
                "recv_message", System.currentTimeMillis(), content, false);
    }

    private void attentionMember(Group g, String member, boolean add) {
        // The call is handed to MessageManager.addHandlerIntoSender, so this method returns
        // without waiting for the server.
        MessageManager.addHandlerIntoSender(() -> {
            try {
                Garderex.SdkOpResponse r = GarderexCall.call("groupattention", Garderex.GroupAttentionRequest.newBuilder().setName(g.getSimpleName())
                        .setMember(member).setAdd(add).build(), Garderex.SdkOpResponse::parseFrom);
                if (r.getResult().getReturnCode() == 0) {
                    // Removing before the optional add keeps the member in the list at most once,
                    // whether adding or cancelling.
                    List<String> list = g.getAttentionMembers();
                    list.remove(member);
                    if (add) list.add(member);
                    // A failed or refused call leaves the list and database unchanged; an
                    // exception is only logged.
                    addGroupIntoRamAndDB(g);
                    EventBusUtils.sendEvent(new GroupInfoChangedEvent(g));
                }
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
        });
    }

    /** Puts the member on this account's special-attention list of the group. */
    public void addGroupMemebrIntoSpecialAttentionList(Group g, String member, String tag) {
        // A null group is ignored and nothing is sent.
        if (g != null) attentionMember(g, member, true);
    }

    public void cancelGroupMemebrIntoSpecialAttentionList(Group g, String member, String tag) {
        if (g != null) attentionMember(g, member, false);
    }

    /** Marks the group message as an attention message, or with cancel unmarks it; emits the server's code. */
    public Observable<Integer> modifyAttentionMsg(ChatMessage m, boolean cancel) {
        boolean attention = !cancel; // the chat passes whether its entry was the cancelling one
        // For a null message or one without a peer, null is returned in place of an Observable, so
        // callers must check for it.
        if (m == null || m.getWith() == null) return null;
        return Observable.fromCallable(() -> {
            Garderex.SdkOpResponse r = GarderexCall.call("attentionmsg", Garderex.AttentionMessageRequest.newBuilder()
                    .setName(getSimpleNameByGroupname(m.getWith())).setUniqueId(m.getUniqueId()).setSeq(m.getmSeqNO())
                    .setAttention(attention).build(), Garderex.SdkOpResponse::parseFrom);
            // Only on success is the message marked ("attention" or empty), saved, and announced
            // with its sequence number.
            if (r.getResult().getReturnCode() == 0) {
                m.setmAttention(attention ? "attention" : "");
                MessageManager.getInstance().updateIMMessage(m);
                EventBusUtils.sendEvent(new event.AttentionModifyEvent(m.getWith(), m.getmSeqNO(), attention));
            }
            // The server's code is emitted even when it is nonzero. An exception from the call
            // reaches the subscriber's onError.
            return r.getResult().getReturnCode();
        });
    }

    /** The members' last-seen times of the group. */
    public Observable<Garderex.MucroomLastSeenQueryResponse> queryGroupLastSeen(String simpleName) {
        return Observable.fromCallable(() -> {
            // An unknown group still queries, with an empty member list.
            Group g = getGroupBySimpleName(simpleName);
            List<String> names = g == null ? new ArrayList<>() : g.getMemberListName();
            return UserManager.getInstance().queryRoomLastSeen(simpleName, names);
        });
    }

    // ---------------------------------------------------------------- votes

    public Observable<Garderex.MucVoteCreateResponse> createMucVote(String simpleName, String subject, List<String> options,
                                                                    int maxOptions, List<Garderex.AttachmentInfo> attachments,
                                                                    Garderex.VisiblePersonnel visible) {
        return Observable.fromCallable(() -> {
            // A null subject is sent as "". The option list must not be null, because addAllOption
            // rejects it and the error reaches onError.
            Garderex.MucVoteCreateRequest.Builder q = Garderex.MucVoteCreateRequest.newBuilder().setName(simpleName)
                    .setSubject(subject == null ? "" : subject).addAllOption(options).setMaxUserOptionCount(maxOptions);
            if (attachments != null) q.addAllAttachment(attachments);
            if (visible != null) q.setVisiblePersonnel(visible);
            return GarderexCall.call("mucvotecreate", q.build(), Garderex.MucVoteCreateResponse::parseFrom);
        });
    }

    public Observable<Garderex.MucVoteResponse> doVote(String simpleName, long voteId, List<Integer> optionIndexes, String feedback) {
        return Observable.fromCallable(() -> {
            Garderex.MucVoteRequest.Builder q = Garderex.MucVoteRequest.newBuilder().setName(simpleName).setMucVoteId(voteId);
            // Null indexes or feedback are simply left out of the request.
            if (optionIndexes != null) q.addAllOptionIndex(optionIndexes);
            if (feedback != null) q.setFeedback(feedback);
            return GarderexCall.call("mucvote", q.build(), Garderex.MucVoteResponse::parseFrom);
        });
    }

    /**
     * One request shape, a group name plus an id, serves closing, deleting and querying both votes
     * and reviews.
     */
    private static Garderex.MucTaskRequest task(String simpleName, long id) {
        return Garderex.MucTaskRequest.newBuilder().setName(simpleName).setId(id).build();
    }

    public Observable<Garderex.MucVoteCloseResponse> closeMucVote(String simpleName, long voteId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucvoteclose", task(simpleName, voteId), Garderex.MucVoteCloseResponse::parseFrom));
    }

    public Observable<Garderex.MucVoteDeleteResponse> deleteMucVote(String simpleName, long voteId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucvotedelete", task(simpleName, voteId), Garderex.MucVoteDeleteResponse::parseFrom));
    }

    public Observable<Garderex.MucVoteInfoQueryResponse> queryMucVoteInfo(String simpleName, long voteId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucvoteinfo", task(simpleName, voteId), Garderex.MucVoteInfoQueryResponse::parseFrom));
    }

    public Observable<Garderex.MucVoteInfoListResponse> queryMucVoteList(String simpleName) {
        // The list queries send id 0 with the group name.
        return Observable.fromCallable(() -> GarderexCall.call("mucvotelist", task(simpleName, 0), Garderex.MucVoteInfoListResponse::parseFrom));
    }

    /** Keeps the votes that were loaded, so that their results can be shown by id. */
    public void generateVoteData(List<Garderex.MucVoteInfo> list) {
        // A null list is ignored. Votes are keyed by id, so loading a vote again replaces the
        // earlier copy.
        if (list != null) for (Garderex.MucVoteInfo v : list) generateVoteData(v);
    }

    public void generateVoteData(Garderex.MucVoteInfo info) {
        if (info != null) votes.put(info.getMucVoteId(), info);
    }

    /**
     * Null when the vote was never kept or was removed.
     */
    public Garderex.MucVoteInfo getMucVoteResultByVoteId(long voteId) {
        return votes.get(voteId);
    }

    public void removeLocalVoteInfo(long voteId) {
        votes.remove(voteId);
    }

    // ---------------------------------------------------------------- reviews

    public Observable<Garderex.MucReviewCreateResponse> createMucReview(String simpleName, String subject,
                                                                        List<Garderex.AttachmentInfo> attachments,
                                                                        Garderex.VisiblePersonnel visible, List<ReviewIndex> indices) {
        return Observable.fromCallable(() -> {
            Garderex.MucReviewCreateRequest.Builder q = Garderex.MucReviewCreateRequest.newBuilder().setName(simpleName)
                    .setSubject(subject == null ? "" : subject);
            if (attachments != null) q.addAllAttachment(attachments);
            if (visible != null) q.setVisiblePersonnel(visible);
            if (indices != null) {
                // Items are numbered from 1 in list order. The score range is sent as "min-max"
                // text, so min 0 and max 10 become "0-10".
                int id = 1;
                for (ReviewIndex r : indices) {
                    q.addItem(Garderex.MucReviewItem.newBuilder().setItemId(id++).setName(r.getIndex())
                            .setMaxScore(r.getMin() + "-" + r.getMax()));
                }
            }
            return GarderexCall.call("mucreviewcreate", q.build(), Garderex.MucReviewCreateResponse::parseFrom);
        });
    }

    /**
     * Null feedback or items are left out of the request; the response is emitted as the server
     * sent it.
     */
    public Observable<Garderex.MucReviewResponse> doReview(String simpleName, long reviewId, String feedback, List<Garderex.MucReviewItem> items) {
        return Observable.fromCallable(() -> {
            Garderex.MucReviewRequest.Builder q = Garderex.MucReviewRequest.newBuilder().setName(simpleName).setMucReviewId(reviewId);
            if (feedback != null) q.setFeedback(feedback);
            if (items != null) q.addAllItem(items);
            return GarderexCall.call("mucreview", q.build(), Garderex.MucReviewResponse::parseFrom);
        });
    }

    public Observable<Garderex.MucReviewCloseResponse> closeMucReview(String simpleName, long reviewId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucreviewclose", task(simpleName, reviewId), Garderex.MucReviewCloseResponse::parseFrom));
    }

    public Observable<Garderex.MucReviewDeleteResponse> deleteMucReview(String simpleName, long reviewId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucreviewdelete", task(simpleName, reviewId), Garderex.MucReviewDeleteResponse::parseFrom));
    }

    public Observable<Garderex.MucReviewInfoQueryResponse> queryMucReviewInfo(String simpleName, long reviewId) {
        return Observable.fromCallable(() -> GarderexCall.call("mucreviewinfo", task(simpleName, reviewId), Garderex.MucReviewInfoQueryResponse::parseFrom));
    }

    public Observable<Garderex.MucReviewInfoListResponse> queryMucReviewList(String simpleName) {
        return Observable.fromCallable(() -> GarderexCall.call("mucreviewlist", task(simpleName, 0), Garderex.MucReviewInfoListResponse::parseFrom));
    }

    /** Keeps the review that was loaded. */
    public void generateReview(Garderex.MucReviewInfo info) {
        // Keyed by review id, so a newer copy of the same review replaces the older one.
        if (info != null) reviews.put(info.getMucReviewId(), info);
    }

    public Garderex.MucReviewInfo getReview(long reviewId) {
        return reviews.get(reviewId);
    }
    // ---------------------------------------------------------------- one group, aliases, members of votes

    /**
     * Loads one group's information from the server (for a group the account may not be in) into
     * the temporary groups; emits "success" or the reason it failed.
     */
    public Observable<String> queryGroupInfoRx(String simpleName) {
        return Observable.fromCallable(() -> {
            // The name is reduced to its simple name first. The answer reuses the group-list
            // response, and only its first group is used.
            Garderex.GroupListResponse r = GarderexCall.call("groupinfo", Garderex.GroupMemberRequest.newBuilder()
                    .setName(getSimpleNameByGroupname(simpleName)).build(), Garderex.GroupListResponse::parseFrom);
            // A nonzero code or an empty group list emits the server's description, which may be
            // empty when the code was 0.
            if (r.getResult().getReturnCode() != 0 || r.getGroupCount() == 0) return r.getResult().getDescription();
            // For a group already joined, fromInfo changes the stored instance in memory without
            // saving it, and that instance is also put into tempGroups.
            Group g = fromInfo(r.getGroup(0));
            tempGroups.put(g.getSimpleName(), g);
            return "success";
        });
    }

    /**
     * Sets this account's alias in the group (an empty one clears it) and waits for the server;
     * null when no answer came. On success the alias is kept as this account's group nickname.
     */
    public ak.smack.GroupAliasIq setGroupAlias(String simpleName, String alias) {
        try {
            // Any answer that is not a GroupAliasIq, including no answer, gives null.
            org.jivesoftware.smack.packet.Stanza answer = XMPPConnectionManager.getInstance()
                    .sendIQDirectly(new ak.smack.GroupAliasIq(simpleName, alias));
            if (!(answer instanceof ak.smack.GroupAliasIq)) return null;
            ak.smack.GroupAliasIq iq = (ak.smack.GroupAliasIq) answer;
            Group g = getGroupBySimpleName(simpleName);
            // The alias is applied to this account's nickname entry only when the server said
            // "success" and the group is known here; it is not written to the database at this
            // point.
            if ("success".equals(iq.result) && g != null) {
                String me = AppConfigManager.getInstance().getUsername();
                if (TextUtils.isEmpty(alias)) g.getMemberNicknames().remove(me);
                else g.getMemberNicknames().put(me, alias);
            }
            return iq;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /**
     * Adds the voter (or reviewer) to the preview list while it has fewer than max entries; one
     * who has left the group is shown by account name, marked as out of the group.
     */
    public void handleGroupUserForVoteAndReview(ArrayList<ak.im.module.GroupUser> list, ak.im.module.GroupUser gu, String name, int max) {
        // A null list, or one already holding max entries, is left alone. For example, with max 5
        // the sixth voter is not added.
        if (list == null || list.size() >= max) return;
        list.add(handleGroupMemberForVoteReviewDetails(gu, name, null));
    }

    /** The member for a vote's or review's details; one who has left the group is made from the account name. */
    public ak.im.module.GroupUser handleGroupMemberForVoteReviewDetails(ak.im.module.GroupUser gu, String name, Context context) {
        // A current member is returned as given. Otherwise a User is taken from UserManager, or
        // built from the name and its JID, wrapped, and marked as out of the group.
        if (gu != null) return gu;
        User u = UserManager.getInstance().getUserInfoByName(name);
        if (u == null) u = new User(name, GardeRexUtils.jidOfName(name));
        ak.im.module.GroupUser left = new ak.im.module.GroupUser(u);
        left.setInGroup(false);
        return left;
    }
    /** The members of a group message's receipt lists (unread and read), kept for the full-list screen; the burn lists use the same two. */
    private final ArrayList<ak.im.module.GroupUser> unreadMembers = new ArrayList<>();
    private final ArrayList<ak.im.module.GroupUser> readMembers = new ArrayList<>();

    public ArrayList<ak.im.module.GroupUser> getUnreadMembers() {
        // Returns the live list itself; setUnreadMembers refills this same object.
        return unreadMembers;
    }

    public void setUnreadMembers(List<ak.im.module.GroupUser> list) {
        // Cleared and refilled rather than replaced, so anyone holding the list from
        // getUnreadMembers sees the new content.
        unreadMembers.clear();
        if (list != null) unreadMembers.addAll(list);
    }

    public ArrayList<ak.im.module.GroupUser> getReadMembers() {
        return readMembers;
    }

    public void setReadMembers(List<ak.im.module.GroupUser> list) {
        // Same refill-in-place as the unread list, keeping the instance callers already hold.
        readMembers.clear();
        if (list != null) readMembers.addAll(list);
    }
    /**
     * Uploads the picked avatar of the group (by room JID) to the file store and sets it as the
     * group's avatar; the screens hear AvatarRefreshEvent when it is set, or ProgressDoneEvent and
     * a toast when it failed.
     */
    public void uploadGroupAvatar(String groupJid, String avatarPath) {
        // Accepts a room JID or a simple name. A missing group, context or path sends
        // ProgressDoneEvent so a waiting screen stops its progress display.
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(groupJid));
        Context ctx = ContextBroadcaster.get();
        if (g == null || ctx == null || TextUtils.isEmpty(avatarPath)) {
            EventBusUtils.sendEvent(new app.event.ProgressDoneEvent());
            return;
        }
        // The picked file is uploaded as a single file URI; the callback below decides what the
        // screens hear.
        new task.UploadTask(ctx, new android.net.Uri[]{android.net.Uri.fromFile(new java.io.File(avatarPath))}, new task.UploadCallback() {
            @Override
            public void onFailure(Exception e) {
                EventBusUtils.sendEvent(new app.event.ProgressDoneEvent());
                EventBusUtils.sendEvent(app.event.ToastEvents.newToastEvent(app.im.R.string.groups_avatar_upload_failed));
            }

            @Override
            public void onProcess(long current, long total) {
            }

            @Override
            public void onSuccess(String tag, String url) {
                // The uploaded file's URL is sent as the "avatar_url" setting, which updates,
                // saves and announces the group as any other setting change does.
                String r = updateGroupInfoToServer(g, new String[]{"avatar_url"}, new String[]{url});
                if ("success".equals(r)) {
                    ContextBroadcaster.sendRefreshGroupInfoBrocast(g.getName());
                    EventBusUtils.sendEvent(new app.event.AvatarRefreshEvent());
                } else {
                    EventBusUtils.sendEvent(new app.event.ProgressDoneEvent());
                    // The toast shows the server's reason text, or "failed" when the update threw.
                    EventBusUtils.sendEvent(app.event.ToastEvents.newToastEvent(r));
                }
            }
        }, Garderex.ChatType.SingleChat, true).exec();
    }
}
