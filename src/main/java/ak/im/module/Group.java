/*
 * Keeps a group chat's settings and its people as lists of bare account names: members, managers,
 * ban-speak members and attention members, plus a map of member nicknames. Lookups take a JID or a
 * name and compare only the part before the first '@'. Two maps of GroupUser objects are built on
 * demand: getMemberMap rebuilds the member map from the member names, nicknames, owner and manager
 * names, and getmGroupManagerMap rebuilds the manager map, whose put, remove and clear write back
 * into the manager names. Editing the lists through setters or live getters changes the maps only
 * at their next rebuild.
 */
package ak.im.module;

/**
 * A group chat: an XEP-0045 room and its settings.
 */
public class Group {
    /**
     * Bare account names; isMemberInAttentionList strips a JID to its name before it searches this
     * list.
     */
    private java.util.ArrayList<String> attentionMembers = new java.util.ArrayList<>();
    private String name;
    private String simpleName;
    private String nickName;
    private String owner;
    private String avatarUrl;
    private String akeyId;
    private String news;
    private long mVersionCode;
    private boolean security;
    private boolean allowSearchByAkeyId;
    private boolean onlyAudio;
    private boolean onlyOwnerVoice;
    private boolean screenShotPunish;
    private boolean readScreenShotPunish;
    private boolean pubilcGroup;
    private boolean forbiddenBlackBoard;
    private boolean allowJoinDirect;
    private boolean allowRemoteDestroy;
    private boolean memberHide;
    private boolean forbiddenCheckMemInfo;
    private boolean forbiddenBurn;
    /**
     * Bare account names; it may become null through the setter, which isMemberBanSpeak and both
     * ban methods allow for.
     */
    private java.util.List<String> banSpeakMembers = new java.util.ArrayList<>();
    private boolean prohibitedGroupInfo;
    private boolean allowMembersVote;
    private boolean prohibitedNickname;
    private boolean autoOfSign;
    private String passwordOfSign;
    private boolean publicOfSign;
    private boolean openOfSign;
    private boolean leaveGroupRemind;
    private boolean allowSendCard;
    private int speakFrenquency;
    private int groupMessageStoreDay;
    private int storageDaySetType;
    private boolean groupMuc;
    private boolean pushStatus;
    /**
     * The source of membership: isMember, the member count and every member map rebuild read this
     * list, so it decides who counts as a member.
     */
    private java.util.ArrayList<String> memberListName = new java.util.ArrayList<>();
    /**
     * Read by isManager, by the role step of each member sync and by the manager map, which also
     * writes into it.
     */
    private java.util.ArrayList<String> managerNames = new java.util.ArrayList<>();
    /**
     * Read at each member sync; a name missing from this map leaves that member's nickname as it
     * was.
     */
    private java.util.HashMap<String, String> memberNicknames = new java.util.HashMap<>();

    /** The room JID, such as name@conference.host. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The room JID's local part. */
    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /** The group's subject. */
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /** The owner's account name. */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public long getmVersionCode() {
        return mVersionCode;
    }

    public void setmVersionCode(long mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public boolean getAllowSearchByAkeyId() {
        return allowSearchByAkeyId;
    }

    public boolean isAllowSearchByAkeyId() {
        return allowSearchByAkeyId;
    }

    public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) {
        this.allowSearchByAkeyId = allowSearchByAkeyId;
    }

    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean onlyAudio) {
        this.onlyAudio = onlyAudio;
    }

    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean onlyOwnerVoice) {
        this.onlyOwnerVoice = onlyOwnerVoice;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public boolean isReadScreenShotPunish() {
        return readScreenShotPunish;
    }

    public void setReadScreenShotPunish(boolean readScreenShotPunish) {
        this.readScreenShotPunish = readScreenShotPunish;
    }

    public boolean isPubilcGroup() {
        return pubilcGroup;
    }

    public void setPubilcGroup(boolean pubilcGroup) {
        this.pubilcGroup = pubilcGroup;
    }

    public boolean isForbiddenBlackBoard() {
        return forbiddenBlackBoard;
    }

    public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) {
        this.forbiddenBlackBoard = forbiddenBlackBoard;
    }

    public boolean isAllowJoinDirect() {
        return allowJoinDirect;
    }

    public void setAllowJoinDirect(boolean allowJoinDirect) {
        this.allowJoinDirect = allowJoinDirect;
    }

    public boolean isAllowRemoteDestroy() {
        return allowRemoteDestroy;
    }

    public void setAllowRemoteDestroy(boolean allowRemoteDestroy) {
        this.allowRemoteDestroy = allowRemoteDestroy;
    }

    public boolean isMemberHide() {
        return memberHide;
    }

    public void setMemberHide(boolean memberHide) {
        this.memberHide = memberHide;
    }

    public boolean isForbiddenCheckMemInfo() {
        return forbiddenCheckMemInfo;
    }

    public void setForbiddenCheckMemInfo(boolean forbiddenCheckMemInfo) {
        this.forbiddenCheckMemInfo = forbiddenCheckMemInfo;
    }

    public boolean isForbiddenBurn() {
        return forbiddenBurn;
    }

    public void setForbiddenBurn(boolean forbiddenBurn) {
        this.forbiddenBurn = forbiddenBurn;
    }

    /**
     * The list held now; the ban methods swap in a new list instead of changing this one.
     */
    public java.util.List<String> getBanSpeakMembers() {
        return banSpeakMembers;
    }

    /**
     * Null is allowed; the next banSpeakForMember call starts a new list.
     */
    public void setBanSpeakMembers(java.util.List<String> banSpeakMembers) {
        this.banSpeakMembers = banSpeakMembers;
    }

    public boolean isProhibitedGroupInfo() {
        return prohibitedGroupInfo;
    }

    public void setProhibitedGroupInfo(boolean prohibitedGroupInfo) {
        this.prohibitedGroupInfo = prohibitedGroupInfo;
    }

    public boolean getAllowMembersVote() {
        return allowMembersVote;
    }

    public boolean isAllowMembersVote() {
        return allowMembersVote;
    }

    public void setAllowMembersVote(boolean allowMembersVote) {
        this.allowMembersVote = allowMembersVote;
    }

    public boolean isProhibitedNickname() {
        return prohibitedNickname;
    }

    public void setProhibitedNickname(boolean prohibitedNickname) {
        this.prohibitedNickname = prohibitedNickname;
    }

    public boolean isAutoOfSign() {
        return autoOfSign;
    }

    public void setAutoOfSign(boolean autoOfSign) {
        this.autoOfSign = autoOfSign;
    }

    public String getPasswordOfSign() {
        return passwordOfSign;
    }

    public void setPasswordOfSign(String passwordOfSign) {
        this.passwordOfSign = passwordOfSign;
    }

    public boolean isPublicOfSign() {
        return publicOfSign;
    }

    public void setPublicOfSign(boolean publicOfSign) {
        this.publicOfSign = publicOfSign;
    }

    public boolean isOpenOfSign() {
        return openOfSign;
    }

    public void setOpenOfSign(boolean openOfSign) {
        this.openOfSign = openOfSign;
    }

    public boolean isLeaveGroupRemind() {
        return leaveGroupRemind;
    }

    public void setLeaveGroupRemind(boolean leaveGroupRemind) {
        this.leaveGroupRemind = leaveGroupRemind;
    }

    public boolean isAllowSendCard() {
        return allowSendCard;
    }

    public void setAllowSendCard(boolean allowSendCard) {
        this.allowSendCard = allowSendCard;
    }

    public int getSpeakFrenquency() {
        return speakFrenquency;
    }

    public void setSpeakFrenquency(int speakFrenquency) {
        this.speakFrenquency = speakFrenquency;
    }

    public int getGroupMessageStoreDay() {
        return groupMessageStoreDay;
    }

    public void setGroupMessageStoreDay(int groupMessageStoreDay) {
        this.groupMessageStoreDay = groupMessageStoreDay;
    }

    public int getStorageDaySetType() {
        return storageDaySetType;
    }

    public void setStorageDaySetType(int storageDaySetType) {
        this.storageDaySetType = storageDaySetType;
    }

    public boolean isGroupMuc() {
        return groupMuc;
    }

    public void setGroupMuc(boolean groupMuc) {
        this.groupMuc = groupMuc;
    }

    /** True when notices of this group are muted. */
    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    /** Account names of the members. */
    public java.util.ArrayList<String> getMemberListName() {
        // The live list: adding or removing names here shows in the member map at the next
        // getMemberMap call.
        return memberListName;
    }

    public void setMemberListName(java.util.ArrayList<String> memberListName) {
        // The member map keeps its old users until the next getMemberMap call syncs them with this
        // list.
        this.memberListName = memberListName;
    }

    /** Account names of the managers (the owner is not one). */
    public java.util.ArrayList<String> getManagerNames() {
        return managerNames;
    }

    public void setManagerNames(java.util.ArrayList<String> managerNames) {
        // ManagerMap reads this field on each write, so later manager map changes go into the new
        // list.
        this.managerNames = managerNames;
    }

    /** Members' nicknames in this group, by account name. */
    public java.util.HashMap<String, String> getMemberNicknames() {
        return memberNicknames;
    }

    public void setMemberNicknames(java.util.HashMap<String, String> memberNicknames) {
        // Nicknames from the new map reach member users at the next sync.
        this.memberNicknames = memberNicknames;
    }

    /**
     * Cuts a JID to its name: "alice@host/res" becomes "alice", a string without '@' comes back
     * unchanged, and null becomes "".
     */
    private static String nameOf(String jidOrName) {
        if (jidOrName == null) return "";
        int at = jidOrName.indexOf('@');
        return at < 0 ? jidOrName : jidOrName.substring(0, at);
    }

    public boolean isOwner(String jid) {
        // A null JID becomes "", so it matches only an owner that is itself the empty string.
        return owner != null && owner.equals(nameOf(jid));
    }

    public boolean isManager(String jid) {
        // Compares against bare names, so "bob" and "bob@host" give the same answer.
        return managerNames.contains(nameOf(jid));
    }

    public boolean isOwnerOrManager(String jid) {
        return isOwner(jid) || isManager(jid);
    }

    public boolean isMember(String jidOrName) {
        // Only the name part counts; a null argument becomes "" and matches only an empty name in
        // the list.
        return memberListName.contains(nameOf(jidOrName));
    }

    public boolean isMemberBanSpeak(String name) {
        // A null list means nobody is banned.
        return banSpeakMembers != null && banSpeakMembers.contains(nameOf(name));
    }

    /** A member with its nickname and role in this group, or null when the name is no member. */
    public synchronized GroupUser getMemberByName(String name) {
        // Checked first because getMemberMap would sync for nothing; otherwise the lookup uses the
        // freshly synced map.
        if (name == null) return null;
        return getMemberMap().get(nameOf(name));
    }

    /** The member with this JID (only its name part counts), or null. */
    public GroupUser getMemberByJID(String jid) {
        return getMemberByName(jid);
    }

    /** A member as a user, or null when the name is no member. */
    public User getUserByName(String name) {
        // Only members are looked up, so this returns null for any non-member even when
        // UserManager knows the account.
        if (!isMember(name)) return null;
        return ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(nameOf(name));
    }


    public java.util.ArrayList<String> getAttentionMembers() {
        return attentionMembers;
    }

    public void setAttentionMembers(java.util.ArrayList<String> attentionMembers) {
        this.attentionMembers = attentionMembers;
    }
    /**
     * The avatar picked on the device; transient, so Java serialization leaves it out.
     */
    private transient android.graphics.Bitmap headImg;
    /** Members as group users, by account name. */
    private final transient java.util.concurrent.ConcurrentHashMap<String, GroupUser> memberMap = new java.util.concurrent.ConcurrentHashMap<>();
    /** Managers as group users, by account name; changes write through to the manager names. */
    private final transient ManagerMap managerMap = new ManagerMap();

    /** Brings the member map in line with the member names, keeping the users already made. */
    private synchronized void syncMembers() {
        // Works on a copy so retainAll and the loop share one fixed set of names.
        java.util.List<String> names = new java.util.ArrayList<>(memberListName);
        // Removing keys through the key set drops the users of names that have left the member
        // list.
        memberMap.keySet().retainAll(names);
        for (String name : names) {
            GroupUser gu = memberMap.get(name);
            // A reused user keeps whatever state it holds across rebuilds; only names new to the
            // map get a fresh GroupUser.
            if (gu == null) gu = new GroupUser(null, name);
            String nick = memberNicknames.get(name);
            // The nickname is loaded only when there is one and it differs, so an unchanged
            // nickname is not reloaded at each sync and a missing one leaves the user's current
            // nickname.
            if (nick != null && !nick.equals(gu.getmNickname())) gu.loadNickname(nick);
            // Owner wins over manager: with owner "alice" and managers ["alice", "bob"], alice
            // gets group_owner, bob gets group_manager and any other member gets "".
            gu.setGroupRole(isOwner(name) ? "group_owner" : managerNames.contains(name) ? "group_manager" : "");
            // Puts back reused users too; for them the value is the same object.
            memberMap.put(name, gu);
        }
    }

    /** The members as group users, by account name. */
    public synchronized java.util.concurrent.ConcurrentMap<String, GroupUser> getMemberMap() {
        // Syncs on every call, so callers always see the member names as they are now, and they
        // get the live map, not a copy.
        syncMembers();
        return memberMap;
    }


    /** The managers as group users, by account name; putting or removing one changes the manager names. */
    public synchronized java.util.Map<String, GroupUser> getmGroupManagerMap() {
        // Syncing members first lets a manager who was just added to the member list be found
        // below.
        java.util.Map<String, GroupUser> members = getMemberMap();
        java.util.LinkedHashMap<String, GroupUser> fresh = new java.util.LinkedHashMap<>();
        for (String name : managerNames) {
            // A user already in the manager map wins over the member map's user, so a user put
            // there by a caller stays in place while its name is still listed.
            GroupUser gu = managerMap.get(name);
            if (gu == null) gu = members.get(name);
            // A manager name found in neither map is left out of the map but stays in
            // managerNames.
            if (gu != null) fresh.put(name, gu);
        }
        // reload fills the map through the superclass, so the refill does not write back into
        // managerNames; the same object is returned on every call, so earlier references see the
        // refresh.
        managerMap.reload(fresh);
        return managerMap;
    }

    /** The owner as a user, or null when unknown. */
    public User getmOwner() {
        // An unset or empty owner gives null without any lookup.
        if (owner == null || owner.isEmpty()) return null;
        GroupUser gu = getMemberByName(owner);
        // The member's user comes first; UserManager is asked only when the owner is not a member
        // or its GroupUser has no user.
        User u = gu == null ? null : gu.getUser();
        return u != null ? u : ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(owner);
    }

    /** The special-attention members' names. */
    public com.alibaba.fastjson.JSONArray getmAttentionList() {
        // A new array each call, so changing it leaves attentionMembers as it was.
        return new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<Object>(attentionMembers));
    }

    public boolean isMemberInAttentionList(String name) {
        return attentionMembers.contains(nameOf(name));
    }

    public boolean isMemberInGroup(String name) {
        return isMember(name);
    }

    /** Up to max members whose names are not in the list. */
    public java.util.ArrayList<GroupUser> getSomeGroupUser(java.util.List<String> except, int max) {
        java.util.ArrayList<GroupUser> r = new java.util.ArrayList<>();
        // Walks a copy of the entries; the order is that of the concurrent map, so which members
        // come back is not fixed.
        for (java.util.Map.Entry<String, GroupUser> e : new java.util.ArrayList<>(getMemberMap().entrySet())) {
            // Checked before adding, so max 0 or less gives an empty list.
            if (r.size() >= max) break;
            // except holds bare names and is compared with map keys, so a JID in it excludes
            // nobody; with max 2, except ["bob"] and members alice, bob and carol, the result is
            // alice and carol.
            if (except == null || !except.contains(e.getKey())) r.add(e.getValue());
        }
        return r;
    }

    /** The number of members. */
    public int getRealGroupMemberCount() {
        // Counts list entries without syncing, so a duplicate name counts twice.
        return memberListName.size();
    }

    public int getMemberCount() {
        return getRealGroupMemberCount();
    }

    /** Marks the member as banned from speaking. */
    public synchronized void banSpeakForMember(String name) {
        // Starts an empty list when the setter left null.
        if (banSpeakMembers == null) banSpeakMembers = new java.util.ArrayList<>();
        String n = nameOf(name);
        if (!banSpeakMembers.contains(n)) {
            // Copies before adding, so a list given to setBanSpeakMembers or returned earlier by
            // getBanSpeakMembers is never changed; a name already banned is not added twice.
            banSpeakMembers = new java.util.ArrayList<>(banSpeakMembers);
            banSpeakMembers.add(n);
        }
    }

    /** Lets the member speak again. */
    public synchronized void cancelBanSpeakForMember(String name) {
        if (banSpeakMembers == null) return;
        // Copy-on-write as in banSpeakForMember; only the first matching name is removed, and a
        // name not in the list changes nothing.
        banSpeakMembers = new java.util.ArrayList<>(banSpeakMembers);
        banSpeakMembers.remove(nameOf(name));
    }

    /** True once the owner and the members are known. */
    public boolean isComplete() {
        // An empty owner string counts as unknown, as null does.
        return owner != null && !owner.isEmpty() && !memberListName.isEmpty();
    }

    /** True when the group has an id people can search it by. */
    public boolean hadSetAkeyId() {
        return akeyId != null && !akeyId.isEmpty();
    }

    /** The avatar picked on this device, until the uploaded one is loaded. */
    public android.graphics.Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(android.graphics.Bitmap headImg) {
        this.headImg = headImg;
    }

    /** The manager map: its changes are kept in the manager names. */
    private final class ManagerMap extends java.util.LinkedHashMap<String, GroupUser> {
        void reload(java.util.Map<String, GroupUser> m) {
            // Uses the superclass clear and put because the overridden ones would empty
            // managerNames and add to it.
            super.clear();
            for (java.util.Map.Entry<String, GroupUser> e : m.entrySet()) super.put(e.getKey(), e.getValue());
        }

        @Override
        public GroupUser put(String name, GroupUser gu) {
            // Keys are stored as bare names, and a name already in managerNames is not added
            // again; members' roles follow only at the next member sync.
            String n = nameOf(name);
            if (!managerNames.contains(n)) managerNames.add(n);
            return super.put(n, gu);
        }

        @Override
        public GroupUser remove(Object name) {
            // String.valueOf turns a null key into "null"; only the first matching name leaves
            // managerNames.
            managerNames.remove(nameOf(String.valueOf(name)));
            return super.remove(nameOf(String.valueOf(name)));
        }

        @Override
        public void clear() {
            // Empties managerNames as well, so clearing this map removes every manager of the
            // group.
            managerNames.clear();
            super.clear();
        }
    }

    /** The account names of the members. */
    public java.util.Set<String> getMemberNamesSet() {
        // A new set each call; duplicate names collapse into one.
        return new java.util.HashSet<>(memberListName);
    }

    /** Whether the signed-in account is a member of this group. */
    public boolean isJoined() {
        // The signed-in username is cut to its name part like any other argument.
        return isMember(ak.im.sdk.manager.AppConfigManager.getInstance().getUsername());
    }

    /** A member, named by JID, as a user; null when it is no member. */
    public User getUserByJid(String jid) {
        return getUserByName(jid);
    }

}
