package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AddressBookInfo;
import ak.im.module.BlockData;
import ak.im.module.ChatMessage;
import ak.im.module.NightLockData;
import ak.im.module.OrgNode;
import ak.im.module.User;
import ak.im.module.UserLastSeenData;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;
import ak.smack.UserIqFromTo;
import app.event.UserChangedEvent;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;
import com.google.gson.Gson;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;

/**
 * The users the app knows: this account, its contacts (the roster's friends) and the strangers
 * it met, kept in the account's database and refreshed from the server.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    private static final String TABLE = "im_user";
    private static final Gson GSON = new Gson();
    private static final UserManager INSTANCE = new UserManager();
    /** The name of the account's own cloud: the chat with itself. */
    public static final String PRIVATE_CLOUD = "private_cloud";

    /** Public field numbers that map onto User members. */
    public static final int FIELD_AVATAR = 1;
    public static final int FIELD_NICKNAME = 2;
    public static final int FIELD_GENDER = 3;
    /** The signature (the user's remark) and the region, which the profile sends as its updates 2 and 3. */
    public static final int FIELD_SIGNATURE = 5;
    public static final int FIELD_REGION = 6;
    public static final int FIELD_SHOW_PHONE = 16;
    /** The account id that others find the account by, unique on the server. */
    public static final int FIELD_AKEY_ID = 17;

    private volatile DataBaseHelper dbHelper;
    private volatile User userMe;
    private final ConcurrentHashMap<String, User> contacters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, User> strangers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, User> tempUsers = new ConcurrentHashMap<>();
    private final HashMap<String, UserLastSeenData> friendLastSeenDataHashMap = new HashMap<>();
    private final HashMap<String, UserLastSeenData> strangerLastSeenDataHashMap = new HashMap<>();
    /** The picked targets: users, and groups where a screen picks groups too. */
    private final ArrayList<Object> selectedUsers = new ArrayList<>();
    /** The resources of each contact that are online, by bare JID. */
    private final Map<String, List<String>> onlineResources = new ConcurrentHashMap<>();
    private final ArrayList<OrgNode> orgNodes = new ArrayList<>();
    private BlockData blockData = new BlockData();
    private NightLockData userNightLockData = new NightLockData();
    private final Map<String, String> privateSettings = new ConcurrentHashMap<>();
    private User feedbackUser;
    /** The first passcode entry while the user sets a new one. */
    public String playing = "";

    public static UserManager getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- JIDs

    /** From this account's full JID to its server; null when not connected. */
    public static UserIqFromTo getIQFromTo() {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || c.getUser() == null) return null;
        return new UserIqFromTo(c.getUser(), c.getXMPPServiceDomain());
    }

    public static BareJid getBareJid(String jid) {
        try {
            return JidCreate.bareFrom(jid);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getStrJid(Jid jid) {
        return jid == null ? "" : jid.toString();
    }

    /** This account's bare JID. */
    public static String getMyStrJid() {
        return GardeRexUtils.jidOfName(AppConfigManager.getInstance().getUsername());
    }

    public static String getJidByName(String name) {
        return GardeRexUtils.jidOfName(name);
    }

    /** The peer of a feedback chat: the account name of the JID. */
    public static String getFeedBackWithByJid(String jid) {
        return jid == null ? null : jid.split("@")[0];
    }

    static String nameOf(String jidOrName) {
        if (jidOrName == null) return "";
        int at = jidOrName.indexOf('@');
        String n = at < 0 ? jidOrName : jidOrName.substring(0, at);
        int slash = n.indexOf('/');
        return slash < 0 ? n : n.substring(0, slash);
    }

    public String getUserNameByJid(String jid) {
        return nameOf(jid);
    }

    // ---------------------------------------------------------------- storage

    public void initDbhelper(DataBaseHelper helper) {
        dbHelper = helper;
        contacters.clear();
        strangers.clear();
        userMe = null;
        String me = AppConfigManager.getInstance().getUsername();
        if (helper != null && !TextUtils.isEmpty(me)) {
            userMe = loadFromDb(me);
        }
        if (userMe == null && !TextUtils.isEmpty(me)) {
            userMe = new User(me, GardeRexUtils.jidOfName(me));
        }
    }

    private static User mapRow(Cursor c, int i) {
        User u = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), User.class);
        u.setRelation(c.getString(c.getColumnIndexOrThrow("relation")));
        return u;
    }

    private User loadFromDb(String name) {
        DataBaseHelper db = dbHelper;
        if (db == null) return null;
        return db.queryForObject(UserManager::mapRow, "SELECT * FROM im_user WHERE name=?", new String[]{name});
    }

    private void saveToDb(User u) {
        DataBaseHelper db = dbHelper;
        if (db == null || u == null || TextUtils.isEmpty(u.getName())) return;
        ContentValues v = new ContentValues();
        v.put("name", u.getName());
        v.put("relation", u.getRelation());
        v.put("data", GSON.toJson(u));
        db.replace(TABLE, v);
    }

    /** Loads the stored contacts. */
    public void initLocalFriends() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        for (User u : db.queryForList(UserManager::mapRow, "SELECT * FROM im_user WHERE relation=?", new String[]{"friend"})) {
            contacters.put(u.getName(), u);
        }
        refreshOrgList();
    }

    /** Loads the stored strangers. */
    public void initLocalStrangers() {
        DataBaseHelper db = dbHelper;
        if (db == null) return;
        for (User u : db.queryForList(UserManager::mapRow, "SELECT * FROM im_user WHERE relation=?", new String[]{"stranger"})) {
            strangers.put(u.getName(), u);
        }
    }

    // ---------------------------------------------------------------- this account

    public User getUserMe() {
        if (userMe == null) {
            String me = AppConfigManager.getInstance().getUsername();
            if (!TextUtils.isEmpty(me)) userMe = new User(me, GardeRexUtils.jidOfName(me));
            if (userMe != null && privateSettings.containsKey("phone")) userMe.setPhone(privateSettings.get("phone"));
        }
        if (userMe != null) userMe.setAppVer(AppConfigManager.getInstance().getVersion()); // its session here runs this app
        return userMe;
    }

    public void setUserMe(User user) {
        userMe = user;
        if (user != null) {
            user.setRelation("me");
            saveToDb(user);
        }
    }

    public User getCurrentUserMeObject() {
        return getUserMe();
    }

    /** This account as stored, when the name is this account's. */
    public User getLocalUserMe(String name) {
        if (name == null) return null;
        if (name.equals(AppConfigManager.getInstance().getUsername())) return getUserMe();
        User u = contacters.get(name);
        if (u == null) u = strangers.get(name);
        return u != null ? u : loadFromDb(name);
    }

    public boolean isUserMebyJID(String jid) {
        return !TextUtils.isEmpty(jid) && nameOf(jid).equals(AppConfigManager.getInstance().getUsername());
    }

    /** The account's own cloud shown as a chat peer. */
    public User getPrivateCloud() {
        User me = getUserMe();
        User cloud = new User(me.getName(), me.getJID());
        cloud.setNickName(me.getNickName());
        cloud.setHeadImgThumb(me.getHeadImgThumb());
        cloud.setRelation(PRIVATE_CLOUD);
        return cloud;
    }

    public boolean isMeOrAssistant(String jid) {
        return isUserMebyJID(jid) || GardeRexUtils.isAKeyAssistant(jid);
    }

    // ---------------------------------------------------------------- contacts and strangers

    public User getUserIncontacters(String jidOrName) {
        return jidOrName == null ? null : contacters.get(nameOf(jidOrName));
    }

    public User getContacterByUserName(String name) {
        return getUserIncontacters(name);
    }

    public boolean contactersContainsKey(String jidOrName) {
        return jidOrName != null && contacters.containsKey(nameOf(jidOrName));
    }

    public boolean isMyFriend(String jidOrName) {
        return contactersContainsKey(jidOrName);
    }

    public boolean isAddedUser(String jidOrName) {
        return contactersContainsKey(jidOrName);
    }

    public int getContactCount() {
        return contacters.size();
    }

    public List<User> getFriendList() {
        return new ArrayList<>(contacters.values());
    }

    /** The contacts without the key assistant and the feedback operator. */
    public List<User> getFriendListExceptAKAssistantAndFeedBack() {
        List<User> list = new ArrayList<>();
        for (User u : contacters.values()) {
            if (GardeRexUtils.isAKeyAssistant(u.getJID())) continue;
            if (feedbackUser != null && feedbackUser.getName().equals(u.getName())) continue;
            list.add(u);
        }
        return list;
    }

    /** As getFriendListExceptAKAssistantAndFeedBack; the converter binds nothing here. */
    public List<User> getFriendListExceptAKAssistantAndFeedBack(Object lifecycleConverter) {
        return getFriendListExceptAKAssistantAndFeedBack();
    }

    /** The user as known here: this account, a contact, a stranger or a stored user. */
    public User getUserInfoByName(String name) {
        if (name == null) return null;
        name = nameOf(name);
        if (name.equals(AppConfigManager.getInstance().getUsername())) return getUserMe();
        User u = contacters.get(name);
        if (u == null) u = strangers.get(name);
        if (u == null) u = tempUsers.get(name);
        if (u == null) u = loadFromDb(name);
        return u;
    }

    /**
     * The user as known here; with askServer, a user not known here is asked of the server
     * (and kept as a stranger); with refresh, the server is asked even for a known user.
     */
    public User getUserInfoByName(String name, boolean askServer, boolean refresh) {
        if (name == null) return null;
        User u = getUserInfoByName(name);
        if ((u == null && askServer) || refresh) {
            User fetched = getOneStrangerFormServer(nameOf(name));
            // a contact stays the contact held here (with its remark); others take the answer
            if (fetched != null && (u == null || !contacters.containsKey(u.getName()))) u = fetched;
        }
        return u;
    }

    public User getUserInfoByJid(String jid) {
        return getUserInfoByName(nameOf(jid));
    }

    /** A member of a group as a user: known here, else a stranger named after the account. */
    public User getUserInfoByNameForGroup(String name) {
        User u = getUserInfoByName(name);
        if (u == null && !TextUtils.isEmpty(name)) {
            u = new User(nameOf(name), GardeRexUtils.jidOfName(nameOf(name)));
            u.setRelation("stranger");
            strangers.put(u.getName(), u);
        }
        return u;
    }

    public User getUserByNameFromLoacl(String name) {
        return getUserInfoByName(name);
    }

    /** The user, from here or (with fromServer) from the server when not known here. */
    public User getUserByName(String name, boolean fromServer) {
        User u = getUserInfoByName(name);
        if (u == null && fromServer) u = getOneStrangerFormServer(nameOf(name));
        return u;
    }

    public List<User> getUserListByNameList(List<String> names) {
        List<User> list = new ArrayList<>();
        if (names == null) return list;
        for (String n : names) {
            User u = getUserInfoByNameForGroup(n);
            if (u != null) list.add(u);
        }
        return list;
    }

    public User getOneStrangerByName(String name, boolean fromServer) {
        User u = strangers.get(nameOf(name));
        if (u == null) u = getUserByName(name, fromServer);
        return u;
    }

    public User getOneTempUser(String name) {
        return tempUsers.get(nameOf(name));
    }

    public void putTempUser(User u) {
        if (u != null) tempUsers.put(u.getName(), u);
    }

    public void addOneUserIntoContacters(User u) {
        if (u == null || TextUtils.isEmpty(u.getName())) return;
        u.setRelation("friend");
        contacters.put(u.getName(), u);
        strangers.remove(u.getName());
        saveToDb(u);
    }

    public void addOneStrangerIntoRam(User u) {
        if (u == null || TextUtils.isEmpty(u.getName()) || contacters.containsKey(u.getName())) return;
        u.setRelation("stranger");
        strangers.put(u.getName(), u);
    }

    public void saveStrangerIntoDB(User u) {
        if (u == null || contacters.containsKey(u.getName())) return;
        u.setRelation("stranger");
        saveToDb(u);
    }

    public void addOneStrangerOrUpdateInDB(User u) {
        addOneStrangerIntoRam(u);
        saveStrangerIntoDB(u);
    }

    public void addOrUpdateStrangerInRamAndDB(User u) {
        addOneStrangerOrUpdateInDB(u);
    }

    public void saveOrUpdateUserInfoInDBWithWorker(User u) {
        MessageManager.addHandlerIntoSender(() -> saveToDb(u));
    }

    /** Mutes or unmutes the contact's notices, as set on the user. */
    public void updateContactPushStatus(User u) {
        if (u == null) return;
        User stored = getUserInfoByName(u.getName());
        if (stored != null && stored != u) stored.setPushStatus(u.getPushStatus());
        saveToDb(stored != null ? stored : u);
    }

    private void removeContact(String name) {
        User u = contacters.remove(name);
        if (u != null) {
            u.setRelation("stranger");
            strangers.put(name, u);
            saveToDb(u);
        }
    }

    /** Whether the JID is a bot's or a channel's. */
    public boolean isBotOrChannel(String jid) {
        String n = nameOf(jid);
        return n.startsWith("bot_") || n.startsWith("channel_")
                || BotManager.getSingleton().getBotByName(n) != null || ChannelManager.getSingleton().getChannelByName(n) != null;
    }

    /** The contact's id as shown with its server: "id@server" for a user of another server. */
    public String getShowServerIdWithAkeyIdByUserName(User u) {
        if (u == null) return "";
        String id = TextUtils.isEmpty(u.getAkeyId()) ? u.getName() : u.getAkeyId();
        String server = AppConfigManager.getInstance().getServerIdByJid(u.getJID());
        String mine = AppConfigManager.getInstance().getServerId();
        return TextUtils.isEmpty(server) || server.equals(mine) ? id : id + "@" + server;
    }

    /** A read-only attachment (one the sender marked so) may not be saved. */
    public boolean JudgeReadMsgCantSave(ChatMessage m) {
        return m != null && m.getAttachment() != null && m.getAttachment().isReadOnly()
                && !"send_message".equals(m.getDir());
    }

    // ---------------------------------------------------------------- selection

    /** The open screens of the user picker, told of each pick. */
    private final ArrayList<listener.UserSelectListener> userSelectListeners = new ArrayList<>();

    public void registerUserSelectListener(listener.UserSelectListener l) {
        synchronized (userSelectListeners) {
            if (l != null && !userSelectListeners.contains(l)) userSelectListeners.add(l);
        }
    }

    public void unregisterUserSelectListener(listener.UserSelectListener l) {
        synchronized (userSelectListeners) {
            userSelectListeners.remove(l);
        }
    }

    /** A copy of the registered picker screens. */
    public ArrayList<listener.UserSelectListener> getUserSelectListeners() {
        synchronized (userSelectListeners) {
            return new ArrayList<>(userSelectListeners);
        }
    }

    public ArrayList<Object> getSelectedUserList() {
        return selectedUsers;
    }

    /** The account name of a user, or the room JID of a group, that identifies a picked target. */
    private static String targetKey(Object target) {
        if (target instanceof User) return ((User) target).getName();
        if (target instanceof ak.im.module.Group) return ((ak.im.module.Group) target).getName();
        return null;
    }

    public void addSelectedUserIntoList(Object target) {
        if (target != null && !isUserSelected(target)) selectedUsers.add(target);
    }

    public void removeSelectedUser(Object target) {
        String key = targetKey(target);
        if (key == null) return;
        selectedUsers.removeIf(s -> s.getClass() == target.getClass() && key.equals(targetKey(s)));
    }

    public boolean isUserSelected(Object target) {
        String key = targetKey(target);
        if (key == null) return false;
        for (Object s : selectedUsers) {
            if (s.getClass() == target.getClass() && key.equals(targetKey(s))) return true;
        }
        return false;
    }

    /** What identifies a picked item: the account name of a user or member, the name of a group. */
    private static String selectionKey(Object o) {
        if (o instanceof User) return ((User) o).getName() == null ? null : "user:" + ((User) o).getName();
        if (o instanceof ak.im.module.GroupUser) return "user:" + ((ak.im.module.GroupUser) o).getName();
        if (o instanceof ak.im.module.Group) return "group:" + ((ak.im.module.Group) o).getSimpleName();
        return o == null ? null : "item:" + o;
    }

    public void clearSelectedUserList() {
        selectedUsers.clear();
    }

    public void clearAllSelectedUserInList() {
        selectedUsers.clear();
    }





    // ---------------------------------------------------------------- roster and presence

    /**
     * Follows the roster and presences on the current connection: the roster's entries with a
     * mutual subscription are the contacts; online resources are kept per contact.
     */
    public void addPresenceListener() {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) return;
        Roster roster = Roster.getInstanceFor(c);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                syncContactsFromRoster();
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                syncContactsFromRoster();
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
                for (Jid j : addresses) removeContact(nameOf(j.toString()));
                refreshOrgList();
                EventBusUtils.sendEvent(new event.ContactRefreshEvent(0));
                sendContactsChanged();
            }

            @Override
            public void presenceChanged(Presence presence) {
                String bare = presence.getFrom().asBareJid().toString();
                List<String> resources = new ArrayList<>();
                for (Presence p : roster.getAllPresences(presence.getFrom().asBareJid())) {
                    if (p.isAvailable() && p.getFrom().getResourceOrNull() != null) {
                        resources.add(p.getFrom().getResourceOrNull().toString());
                    }
                }
                onlineResources.put(bare, resources);
                EventBusUtils.sendEvent(new app.event.PresenceChangedEvent(presence.getFrom().asBareJid()));
            }
        });
    }

    /** Makes the contacts those roster entries that have a subscription both ways. */
    public int syncContactsFromRoster() {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) return 1;
        Roster roster = Roster.getInstanceFor(c);
        try {
            if (!roster.isLoaded()) roster.reloadAndWait();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
        List<String> names = new ArrayList<>();
        for (RosterEntry e : roster.getEntries()) {
            if (e.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both) {
                names.add(nameOf(e.getJid().toString()));
            }
        }
        for (String old : new ArrayList<>(contacters.keySet())) {
            if (!names.contains(old) && (feedbackUser == null || !old.equals(feedbackUser.getName()))) removeContact(old);
        }
        List<String> unknown = new ArrayList<>();
        for (String n : names) {
            User u = getUserInfoByName(n);
            if (u == null) unknown.add(n);
            else addOneUserIntoContacters(u);
        }
        for (RosterEntry e : roster.getEntries()) {
            User u = contacters.get(nameOf(e.getJid().toString()));
            if (u != null && e.getName() != null && !e.getName().equals(u.getRemarkNickName())) {
                u.setRemarkNickName(e.getName());
                saveToDb(u);
            }
        }
        boolean failed = false;
        if (!unknown.isEmpty()) {
            try {
                for (User u : queryUsersOrThrow(unknown)) addOneUserIntoContacters(u);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                failed = true;
            }
        }
        refreshOrgList();
        EventBusUtils.sendEvent(new event.ContactRefreshEvent(0));
        sendContactsChanged();
        return failed ? 1 : 0;
    }

    /** Tells the open screens (by broadcast) that the roster and the contacts changed. */
    private static void sendContactsChanged() {
        android.content.Context ctx = app.im.ContextBroadcaster.get();
        if (ctx == null) return;
        ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ROSTER_CHANGED));
        ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ACTION_CONTACTS_CHANGED));
    }

    /** The platform the contact is online on ("android", "pc", ...); "" when offline. */
    public String getAvailablePlatform(String jid) {
        List<String> res = onlineResources.get(MessageManager.bare(jid));
        return res == null || res.isEmpty() ? "" : res.get(0);
    }

    /** Whether a desktop client of this account is online. */
    public boolean isMyDesktopOnLine() {
        List<String> res = onlineResources.get(getMyStrJid());
        if (res == null) return false;
        for (String r : res) {
            if (!r.equals(AppConfigManager.getInstance().getResource())) return true;
        }
        return false;
    }

    /** Sends a presence of the type (subscribe, subscribed, unsubscribe, ...) to the user. */
    public void sendSubscribe(Presence.Type type, String jid) {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) return;
        try {
            Presence p = new Presence(type);
            p.setTo(JidCreate.bareFrom(jid.contains("@") ? jid : GardeRexUtils.jidOfName(jid)));
            c.sendStanza(p);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }

    /**
     * Asks the user (shown as displayName) to become a contact: one subscription request that
     * carries the note (the server adds the roster entry for it).
     */
    public void createSubscriber(String jid, String displayName, String tips) throws Exception {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) throw new IllegalStateException("not connected");
        BareJid bare = JidCreate.bareFrom(jid);
        Presence p = new Presence(Presence.Type.subscribe);
        p.setTo(bare);
        if (!TextUtils.isEmpty(tips)) p.setStatus(tips);
        c.sendStanza(p);
        User asked = getUserInfoByName(nameOf(jid));
        if (asked != null) asked.setContacFriend(app.im.BroadcastActions.CONTACT_FRIEND_REQUESTED);
    }

    /** Adds the user as a contact without asking, where the server allows it (by phone or name). */
    public void requestAutoAddFriend(String phone, String name, String by) {
        try {
            createSubscriber(GardeRexUtils.jidOfName(name), name, by);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }

    /** The subscription requests the roster holds from users that are not contacts yet. */
    public void checkRequestAddFriend() {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) return;
        Roster roster = Roster.getInstanceFor(c);
        for (RosterEntry e : roster.getEntries()) {
            if (e.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.from) {
                EventBusUtils.sendEvent(new app.event.AddFriendCompleteEvent(e.getJid().toString()));
            }
        }
    }

    /** Reloads the contact from the server and stores it. */
    public void loadAndUpdateContacter(String jidOrName) {
        List<User> list = queryUsers(java.util.Collections.singletonList(nameOf(jidOrName)));
        for (User u : list) {
            if (contacters.containsKey(u.getName())) addOneUserIntoContacters(u);
            else addOneStrangerOrUpdateInDB(u);
        }
    }

    // ---------------------------------------------------------------- feedback operator

    /** The feedback operator of the server, as a contact. */
    public User loadFeedBackUser() {
        if (feedbackUser == null) {
            String name = AppConfigManager.getInstance().getFeedbackOperator();
            feedbackUser = new User(name, GardeRexUtils.jidOfName(name));
            feedbackUser.setNickName(name);
        }
        return feedbackUser;
    }

    public void removeFeedbackUser() {
        if (feedbackUser != null) contacters.remove(feedbackUser.getName());
        feedbackUser = null;
    }

    public Observable<Garderex.UserStatusType> queryFeedbackUserStatus(String name) {
        return Observable.fromCallable(() -> {
            Garderex.UserStatusQueryResponse r = GarderexCall.call("userstatus",
                    Garderex.UserStatusQueryRequest.newBuilder().setUsername(nameOf(name)).build(), Garderex.UserStatusQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            return r.getStatus();
        });
    }

    // ---------------------------------------------------------------- users from the server

    /** Reads a user from the server's public info. */
    User fromPublicInfo(Garderex.UserPublicInfo info) {
        User u = getUserInfoByName(info.getUsername());
        if (u == null) u = new User(info.getUsername(), GardeRexUtils.jidOfName(info.getUsername()));
        u.setVersionCode(info.getVersionCode());
        for (Garderex.PublicField f : info.getFieldList()) applyField(u, f.getType(), f.getValue());
        return u;
    }

    private static void applyField(User u, int type, String value) {
        switch (type) {
            case FIELD_AVATAR: {
                JSONObject o = value != null && value.startsWith("{") ? JSON.parseObject(value) : null;
                u.setHeadImgThumb(o == null ? value : o.getString("thumb"));
                u.setHeadImgOrignal(o == null ? value : o.getString("origin"));
                break;
            }
            case FIELD_NICKNAME:
                u.setNickName(value);
                break;
            case FIELD_GENDER:
                u.setGender(value);
                break;
            case FIELD_SIGNATURE:
                u.setRemark(value);
                break;
            case FIELD_REGION:
                u.setRegion(value);
                break;
            case FIELD_SHOW_PHONE:
                u.setShowPhoneNumber(value);
                break;
            case FIELD_AKEY_ID:
                u.setAkeyId(value);
                break;
            default:
                u.getPublicFields().put(type, value);
        }
    }

    /** The names of a public field that holds a JSON array of names; empty when unreadable. */
    private static List<String> nameList(String value) {
        List<String> names = new ArrayList<>();
        if (TextUtils.isEmpty(value)) return names;
        try {
            for (Object o : JSON.parseArray(value)) {
                if (o != null) names.add(o.toString());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad name list: " + value);
        }
        return names;
    }

    private static String fieldValue(User u, int type) {
        switch (type) {
            case FIELD_AVATAR: {
                JSONObject o = new JSONObject();
                o.put("thumb", u.getHeadImgThumb());
                o.put("origin", u.getHeadImgOrignal());
                return o.toJSONString();
            }
            case FIELD_NICKNAME:
                return u.getNickName();
            case FIELD_GENDER:
                return u.getGender();
            case FIELD_SIGNATURE:
                return u.getRemark();
            case FIELD_REGION:
                return u.getRegion();
            case FIELD_SHOW_PHONE:
                return u.isShowPhoneNumber() ? "true" : "false";
            case FIELD_AKEY_ID:
                return u.getAkeyId();
            default:
                return u.getPublicFields().get(type);
        }
    }

    /** The users' public info from the server; those it does not know are left out. */
    public List<User> queryUsers(List<String> names) {
        List<User> list = new ArrayList<>();
        try {
            list.addAll(queryUsersOrThrow(names));
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
        return list;
    }

    /** As queryUsers, but a failed request throws instead of giving an empty list. */
    private List<User> queryUsersOrThrow(List<String> names) {
        Garderex.UserInfoQueryResponse r = GarderexCall.call("userinfo",
                Garderex.UserInfoQueryRequest.newBuilder().addAllUsername(names).build(), Garderex.UserInfoQueryResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
        List<User> list = new ArrayList<>();
        for (Garderex.UserPublicInfo info : r.getUserList()) list.add(fromPublicInfo(info));
        return list;
    }

    /** Reloads this account's public info from the server. 0 on success. */
    public int refreshUserMeFromServer() {
        List<User> list = queryUsers(java.util.Collections.singletonList(AppConfigManager.getInstance().getUsername()));
        if (list.isEmpty()) return 1;
        setUserMe(list.get(0));
        return 0;
    }

    public User getOneStrangerFormServer(String name) {
        List<User> list = queryUsers(java.util.Collections.singletonList(nameOf(name)));
        if (list.isEmpty()) return null;
        User u = list.get(0);
        if (!contacters.containsKey(u.getName())) addOneStrangerIntoRam(u);
        return u;
    }

    /** The users the server knows by the name (or several names joined by ","), by name. */
    public HashMap<String, User> getStrangerFromServer(String names) {
        HashMap<String, User> map = new HashMap<>();
        if (TextUtils.isEmpty(names)) return map;
        List<String> list = new ArrayList<>();
        for (String n : names.split(",")) list.add(nameOf(n.trim()));
        for (User u : queryUsers(list)) {
            addOneStrangerIntoRam(u);
            map.put(u.getName(), u);
        }
        return map;
    }

    public Observable<List<User>> queryStrangerUser(List<String> names) {
        return Observable.fromCallable(() -> {
            List<User> list = queryUsers(names);
            for (User u : list) addOneStrangerIntoRam(u);
            return list;
        }).subscribeOn(Schedulers.io());
    }

    /** A page of the server's users whose name or nickname has the keyword. */
    public AddressBookInfo queryPublicUser(String keyword, int page, int pageSize, boolean fromServer, String department) {
        AddressBookInfo info = new AddressBookInfo();
        info.mUsers = new ArrayList<>();
        info.data = info.mUsers;
        try {
            Garderex.UserInfoQueryResponse r = GarderexCall.call("usersearch", Garderex.UserSearchRequest.newBuilder()
                            .setKeyword(keyword == null ? "" : keyword).setPage(page).setPageSize(pageSize).build(),
                    Garderex.UserInfoQueryResponse::parseFrom);
            for (Garderex.UserPublicInfo u : r.getUserList()) {
                User user = fromPublicInfo(u);
                putTempUser(user);
                info.mUsers.add(user);
            }
            info.mTotalCount = r.getTotalCount();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
        return info;
    }

    /** The users who hold the approver post (level) in the organisation. */
    public Observable<List<User>> queryApprovalList(String level) {
        return Observable.fromCallable(() -> {
            Garderex.UserInfoQueryResponse r = GarderexCall.call("approvers",
                    Garderex.ApproverQueryRequest.newBuilder().setLevel(level == null ? "" : level).build(),
                    Garderex.UserInfoQueryResponse::parseFrom);
            List<User> list = new ArrayList<>();
            for (Garderex.UserPublicInfo u : r.getUserList()) list.add(fromPublicInfo(u));
            return list;
        });
    }

    // ---------------------------------------------------------------- public info of this account

    /**
     * Sends one field of this account's public info (as set on the user) to the server; on
     * success the new version is kept. Null when the request failed.
     */
    public Garderex.UserPublicSetResponse updateUserPublicInfo(User user, int type, String value) {
        Map<Integer, Object> fields = new HashMap<>();
        if (type == 4) {
            // the profile's update 4 is the nickname with the gender
            fields.put(FIELD_NICKNAME, user.getNickName());
            fields.put(FIELD_GENDER, user.getGender());
        } else {
            if (type == 2) type = FIELD_SIGNATURE;
            else if (type == 3) type = FIELD_REGION;
            fields.put(type, value != null ? value : fieldValue(user, type));
        }
        try {
            Garderex.UserPublicSetResponse r = setPublicFields(fields);
            if (r.getResult().getReturnCode() == 0) {
                user.setVersionCode(r.getVersioncode());
                setUserMe(user);
                SyncManager.getSingleton().updateSyncInfo("my_public_info", r.getVersioncode());
            }
            return r;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** Sends fields of this account's public info, by field number. */
    public Observable<Garderex.UserPublicSetResponse> updateUserPublicInfoWithRX(Map<Integer, ?> fields) {
        return Observable.fromCallable(() -> {
            Garderex.UserPublicSetResponse r = setPublicFields(fields);
            if (r.getResult().getReturnCode() == 0) {
                User me = getUserMe();
                for (Map.Entry<Integer, ?> e : fields.entrySet()) applyField(me, e.getKey(), String.valueOf(e.getValue()));
                me.setVersionCode(r.getVersioncode());
                setUserMe(me);
                SyncManager.getSingleton().updateSyncInfo("my_public_info", r.getVersioncode());
                EventBusUtils.sendEvent(new event.ProfileRefreshEvent()); // the profile shows what was saved
            }
            return r;
        });
    }

    private Garderex.UserPublicSetResponse setPublicFields(Map<Integer, ?> fields) {
        Garderex.UserPublicSetRequest.Builder q = Garderex.UserPublicSetRequest.newBuilder();
        for (Map.Entry<Integer, ?> e : fields.entrySet()) {
            q.addField(Garderex.PublicField.newBuilder().setType(e.getKey()).setValue(e.getValue() == null ? "" : String.valueOf(e.getValue())));
        }
        return GarderexCall.call("userpublicset", q.build(), Garderex.UserPublicSetResponse::parseFrom);
    }

    /**
     * Sets the remark (the name this account gives the contact); it is kept as the contact's
     * roster name on the server. True when stored.
     */
    public boolean setUserRemarkNickName(String jid, String remark) {
        User u = getUserInfoByJid(jid);
        if (u == null) return false;
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c != null) {
            try {
                RosterEntry entry = Roster.getInstanceFor(c).getEntry(JidCreate.bareFrom(GardeRexUtils.jidOfName(u.getName())));
                if (entry != null) entry.setName(remark);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                return false;
            }
        }
        u.setRemarkNickName(remark);
        saveToDb(u);
        EventBusUtils.sendEvent(new UserChangedEvent(u));
        return true;
    }

    // ---------------------------------------------------------------- private settings

    /** Reloads this account's private settings from the server. 0 on success. */
    public int refreshPrivateSettings() {
        try {
            Garderex.UserPrivateQueryResponse r = GarderexCall.call("userprivate",
                    Garderex.UserPrivateQueryRequest.getDefaultInstance(), Garderex.UserPrivateQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            privateSettings.clear();
            for (Garderex.PrivateSetting s : r.getSettingList()) privateSettings.put(s.getKey(), s.getValue());
            String lock = privateSettings.get("night_lock");
            userNightLockData = lock == null ? new NightLockData() : JSON.parseObject(lock, NightLockData.class);
            // the account's phone number, which the server keeps among its private settings
            if (getUserMe() != null && privateSettings.containsKey("phone")) getUserMe().setPhone(privateSettings.get("phone"));
            SyncManager.getSingleton().updateSyncInfo("my_private_info", r.getVersionCode());
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    private Garderex.SdkOpResponse setPrivate(Map<String, String> settings, String token) {
        Garderex.UserPrivateSetRequest.Builder q = Garderex.UserPrivateSetRequest.newBuilder();
        if (token != null) q.setToken(token);
        for (Map.Entry<String, String> e : settings.entrySet()) {
            q.addSetting(Garderex.PrivateSetting.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
        }
        Garderex.SdkOpResponse r = GarderexCall.call("userprivateset", q.build(), Garderex.SdkOpResponse::parseFrom);
        if (r.getResult().getReturnCode() == 0) privateSettings.putAll(settings);
        return r;
    }

    public String getPrivateSetting(String key) {
        return privateSettings.get(key);
    }

    /** Sends one of this account's privacy properties as this device keeps it (on when it keeps none); "success" or the server's reason. */
    public String setMyPropertiesToServer(String key) {
        try {
            Map<String, String> m = new HashMap<>();
            m.put(key, Boolean.toString(BiometricSettings.getInstance().getPrivacySwitch(key, true)));
            Garderex.SdkOpResponse r = setPrivate(m, null);
            return r.getResult().getReturnCode() == 0 ? "success" : r.getResult().getDescription();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return "failed";
        }
    }

    /** The index (0 to 4) of the chosen interval after which an unused account is cancelled; 0 when unset. */
    public int autoCancelTime() {
        try {
            return Integer.parseInt(privateSettings.getOrDefault("auto_cancel_time", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAutoCancelBtn() {
        return "true".equals(privateSettings.get("auto_cancel"));
    }

    public Observable<Garderex.SdkOpResponse> setUserPrivateInfo(boolean autoCancel, int days) {
        return Observable.fromCallable(() -> {
            Map<String, String> m = new HashMap<>();
            m.put("auto_cancel", Boolean.toString(autoCancel));
            m.put("auto_cancel_time", Integer.toString(days));
            Garderex.SdkOpResponse r = setPrivate(m, null);
            // the setting's screen redraws from what is kept
            if (r.getResult().getReturnCode() == 0) EventBusUtils.sendEvent(new events.RefreshEvent());
            return r;
        });
    }

    public NightLockData getUserNightLockData() {
        return userNightLockData;
    }

    /** Sends a multi-factor code to the account's security phone, for a change of the scene. */
    public Observable<Garderex.MFASendCodeResponse> sendMfaCode(Garderex.MFAScene scene) {
        return Observable.fromCallable(() -> GarderexCall.call("mfasendcode",
                Garderex.MFASendCodeRequest.newBuilder().setScene(scene).build(), Garderex.MFASendCodeResponse::parseFrom));
    }

    /**
     * Switches the night lock on (over the time range, such as "22:00-07:00", in this device's
     * time zone) or off; a token from a passcode check authorises it when a passcode is set.
     */
    public Observable<Garderex.UserNightLockSetResponse> setUserNightClock(boolean enable, String timeRange, String token) {
        return Observable.fromCallable(() -> {
            NightLockData d = new NightLockData();
            d.setType(enable ? 1 : Garderex.UserNightLockType.UNL_OFF.getNumber());
            d.setTime(enable ? timeRange : "");
            d.setTz(app.util.TimeRangeFormatter.INSTANCE.getTimeZoneOffset());
            Map<String, String> m = new HashMap<>();
            m.put("night_lock", JSON.toJSONString(d));
            Garderex.SdkOpResponse r = setPrivate(m, TextUtils.isEmpty(token) ? null : token);
            if (r.getResult().getReturnCode() == 0) userNightLockData = d;
            return Garderex.UserNightLockSetResponse.newBuilder().setResult(r.getResult()).build();
        });
    }

    public boolean isBiometricEnable() {
        return "true".equals(privateSettings.get("biometric"));
    }

    /** Keeps whether unlocking by biometrics is on; the server is told in the background. */
    public void setBiometricEnable(boolean enable) {
        privateSettings.put("biometric", Boolean.toString(enable));
        MessageManager.addHandlerIntoSender(() -> {
            Map<String, String> m = new HashMap<>();
            m.put("biometric", Boolean.toString(enable));
            try {
                setPrivate(m, null);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
        });
    }

    /** Whether the server translates chats with artificial intelligence for this account. */
    public boolean isSupportAiTranslate() {
        return "true".equals(privateSettings.get("ai_translate")) || AppConfigManager.getInstance().isAiTranslateServer();
    }

    /** Sets (or, with a token from a check, changes or clears) the passcode. Emits the token, or the refusal. */
    public Observable<Object> setSecurityCode(String passcode, String token, boolean change) {
        return Observable.fromCallable(() -> {
            Garderex.SecurityCodeRequest.Builder q = Garderex.SecurityCodeRequest.newBuilder().setPasscode(passcode == null ? "" : passcode);
            if (change && token != null) q.setToken(token);
            Garderex.SecurityCodeResponse r = GarderexCall.call("securitycode", q.build(), Garderex.SecurityCodeResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult();
            privateSettings.put("security_code", Boolean.toString(!TextUtils.isEmpty(passcode)));
            return r.getToken();
        });
    }

    /** Checks the passcode for the scene. Emits the token that authorises it, or the refusal. */
    public Observable<Object> verifySecurityCode(String passcode, Garderex.MFAScene scene) {
        return Observable.fromCallable(() -> {
            Garderex.SecurityCodeResponse r = GarderexCall.call("securitycode", Garderex.SecurityCodeRequest.newBuilder()
                    .setPasscode(passcode == null ? "" : passcode).setVerifyOnly(true).setScene(scene).build(), Garderex.SecurityCodeResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult();
            // the check for turning the passcode off clears it with its token
            if (scene == Garderex.MFAScene.MFA_DELETE_PASSCODE) return setSecurityCode("", r.getToken(), true).blockingFirst();
            return r.getToken();
        });
    }

    // ---------------------------------------------------------------- block list

    public BlockData getBlockData() {
        return blockData;
    }

    public void saveBlockData(BlockData data) {
        blockData = data == null ? new BlockData() : data;
        AppConfigManager.getInstance().getMMKV().putString("block_data", JSON.toJSONString(blockData));
    }

    /** Reloads the block list from the server. 0 on success. */
    public int refreshBlockList() {
        try {
            Garderex.BlockListQueryResponse r = GarderexCall.call("blocklist",
                    Garderex.BlockListQueryRequest.getDefaultInstance(), Garderex.BlockListQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            BlockData d = new BlockData();
            d.setBigVersion(r.getVersioncode());
            d.setSmallVersion(r.getVersioncode());
            d.setData(new ArrayList<>(r.getUsernameList()));
            saveBlockData(d);
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    public Observable<Garderex.ChangeBlockUserResponse> blockUser(List<String> names) {
        return changeBlock(names, true);
    }

    public Observable<Garderex.ChangeBlockUserResponse> cancelBlockUser(String name) {
        return changeBlock(java.util.Collections.singletonList(name), false);
    }

    private Observable<Garderex.ChangeBlockUserResponse> changeBlock(List<String> names, boolean block) {
        return Observable.fromCallable(() -> {
            Garderex.ChangeBlockUserResponse r = GarderexCall.call("blockuser", Garderex.ChangeBlockUserRequest.newBuilder()
                    .addAllUsername(names).setBlock(block).build(), Garderex.ChangeBlockUserResponse::parseFrom);
            if (r.getResult().getReturnCode() == 0) {
                BlockData d = new BlockData(r.getVersioncode(), r.getUserVersionCode(), new ArrayList<>(blockData.getData()));
                for (String n : names) {
                    d.getData().remove(n);
                    if (block) d.getData().add(n);
                }
                saveBlockData(d);
                EventBusUtils.sendEvent(new app.event.BlockUsersChangedEvent());
            }
            return r;
        });
    }

    // ---------------------------------------------------------------- last seen

    public HashMap<String, UserLastSeenData> getFriendLastSeenDataHashMap() {
        return friendLastSeenDataHashMap;
    }

    public HashMap<String, UserLastSeenData> getStrangerLastSeenDataHashMap() {
        return strangerLastSeenDataHashMap;
    }

    private Garderex.FriendLastSeenQueryResponse lastSeen(List<String> names, String room) {
        Garderex.LastSeenQueryRequest.Builder q = Garderex.LastSeenQueryRequest.newBuilder().addAllUsername(names);
        if (room != null) q.setMucroom(room);
        return GarderexCall.call("lastseen", q.build(), Garderex.FriendLastSeenQueryResponse::parseFrom);
    }

    public Observable<Garderex.FriendLastSeenQueryResponse> queryFriendsLastSeen(List<String> names) {
        return Observable.fromCallable(() -> lastSeen(names, null)).subscribeOn(Schedulers.io());
    }

    public Observable<Garderex.StrangerLastSeenQueryResponse> queryStrangersLastSeen(List<String> names) {
        return Observable.fromCallable(() -> {
            Garderex.FriendLastSeenQueryResponse r = lastSeen(names, null);
            return Garderex.StrangerLastSeenQueryResponse.newBuilder().setResult(r.getResult())
                    .addAllUserLastSeenInfo(r.getUserLastSeenInfoList()).build();
        }).subscribeOn(Schedulers.io());
    }

    Garderex.MucroomLastSeenQueryResponse queryRoomLastSeen(String room, List<String> names) {
        Garderex.FriendLastSeenQueryResponse r = lastSeen(names, room);
        return Garderex.MucroomLastSeenQueryResponse.newBuilder().setResult(r.getResult())
                .addAllUserLastSeenInfo(r.getUserLastSeenInfoList()).build();
    }

    /** Queries all contacts' last-seen times, keeps them, and hands the answer to the observer. */
    public void queryALlFriendsLastSeen(Observer<Garderex.FriendLastSeenQueryResponse> observer) {
        List<String> names = new ArrayList<>(contacters.keySet());
        if (names.isEmpty()) return;
        Observable<Garderex.FriendLastSeenQueryResponse> o = queryFriendsLastSeen(names).doOnNext(r -> {
            synchronized (friendLastSeenDataHashMap) {
                for (Garderex.UserLastSeenInfo info : r.getUserLastSeenInfoList()) {
                    friendLastSeenDataHashMap.put(info.getUsername(), new UserLastSeenData(info));
                }
            }
            EventBusUtils.sendEvent(new app.event.LastSeenRefreshEvent(getUserMe()));
        });
        if (observer != null) o.subscribe(observer);
        else o.subscribe(r -> { }, GardeRexUtils::logException);
    }

    /**
     * The user's online state for the lists: first 1 online, 2 seen before, 0 unknown; second
     * the last-seen time as text.
     */
    public Pair<Integer, String> getUserLastSeenStatus(User u) {
        return getUserLastSeenStatus(u, false);
    }

    public Pair<Integer, String> getUserLastSeenStatus(User u, boolean force) {
        if (u == null) return new Pair<>(0, "");
        UserLastSeenData d;
        synchronized (friendLastSeenDataHashMap) {
            d = friendLastSeenDataHashMap.get(u.getName());
        }
        if (d == null) {
            synchronized (strangerLastSeenDataHashMap) {
                d = strangerLastSeenDataHashMap.get(u.getName());
            }
        }
        if (d == null) return new Pair<>(0, "");
        if (d.isOnline()) return new Pair<>(1, "");
        return new Pair<>(d.getLastSeenTime() > 0 ? 2 : 0, d.getLastSeenTime() > 0 ? MessageManager.formatTime(d.getLastSeenTime()) : "");
    }

    // ---------------------------------------------------------------- organisation

    /** A copy of the organisation list, which the lists show while it changes. */
    public ArrayList<OrgNode> getAllOrgList() {
        synchronized (orgNodes) {
            return new ArrayList<>(orgNodes);
        }
    }

    public void setAllOrgList(List<OrgNode> nodes) {
        synchronized (orgNodes) {
            orgNodes.clear();
            if (nodes != null) orgNodes.addAll(nodes);
        }
    }

    /**
     * Fills the organisation list from the server's top departments kept here and the contacts,
     * each of these a node that holds its User.
     */
    public void refreshOrgList() {
        List<OrgNode> nodes = new ArrayList<>();
        for (ak.im.module.OrganizationBean o : EnterpriseManager.getInstance().queryOrganizationFromLocal(null).blockingFirst()) {
            nodes.add(new OrgNode(o.mId, o.mDepartment, o.mCount, null));
        }
        for (User u : getFriendListExceptAKAssistantAndFeedBack()) nodes.add(new OrgNode(u.getJID(), u.getName(), 0, u));
        setAllOrgList(nodes);
    }

    public OrgNode getOrgNode(String id) {
        for (OrgNode n : getAllOrgList()) {
            if (n.getId() != null && n.getId().equals(id)) return n;
        }
        return null;
    }

    // ---------------------------------------------------------------- sync

    /** The version of the item of the account's data that this device synced last. */
    public long getSyncInfoVersionCode(String item) {
        return SyncManager.getSingleton().getSyncInfoVersionCode(item);
    }

    // ---------------------------------------------------------------- the user picker and the organisation





    /** The user of this account name as the server knows it (none when it knows no such user). */
    public ak.smack.UserQueryResult getAStrangerFromServer(String name) {
        if (TextUtils.isEmpty(name)) return new ak.smack.UserQueryResult(new ArrayList<>());
        List<User> list = queryUsers(java.util.Collections.singletonList(nameOf(name)));
        for (User u : list) {
            if (!contacters.containsKey(u.getName())) addOneStrangerIntoRam(u);
        }
        return new ak.smack.UserQueryResult(list);
    }

    /**
     * A page (from 1) of the users of a department of the organisation; an id of 0 or below pages
     * through all users. afterOrgReload tells that the organisation was loaded just before; the
     * users always come from the server.
     */
    public Observable<ak.smack.PagedResult> queryDepartment(long departmentId, int page, int pageSize, boolean afterOrgReload) {
        return Observable.fromCallable(() -> {
            Garderex.UserSearchRequest.Builder q = Garderex.UserSearchRequest.newBuilder()
                    .setKeyword("").setPage(Math.max(1, page)).setPageSize(pageSize);
            if (departmentId > 0) q.setDepartment(departmentId);
            Garderex.UserInfoQueryResponse r = GarderexCall.call("usersearch", q.build(), Garderex.UserInfoQueryResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            List<User> users = new ArrayList<>();
            for (Garderex.UserPublicInfo info : r.getUserList()) {
                User user = fromPublicInfo(info);
                putTempUser(user);
                users.add(user);
            }
            return new ak.smack.PagedResult(users, r.getTotalCount());
        });
    }

    /** Ends the friendship: removes the user's roster entry on the server. True when it is gone. */
    public boolean deleteFriend(String jid) throws Exception {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null) throw new IllegalStateException("not connected");
        Roster roster = Roster.getInstanceFor(c);
        RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jid));
        if (entry != null) roster.removeEntry(entry);
        removeContact(nameOf(jid));
        return true;
    }

}
