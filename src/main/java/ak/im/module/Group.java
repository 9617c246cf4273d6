package ak.im.module;

/**
 * A group chat: an XEP-0045 room and its settings.
 */
public class Group {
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
    private java.util.ArrayList<String> memberListName = new java.util.ArrayList<>();
    private java.util.ArrayList<String> managerNames = new java.util.ArrayList<>();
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

    public java.util.List<String> getBanSpeakMembers() {
        return banSpeakMembers;
    }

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
        return memberListName;
    }

    public void setMemberListName(java.util.ArrayList<String> memberListName) {
        this.memberListName = memberListName;
    }

    /** Account names of the managers (the owner is not one). */
    public java.util.ArrayList<String> getManagerNames() {
        return managerNames;
    }

    public void setManagerNames(java.util.ArrayList<String> managerNames) {
        this.managerNames = managerNames;
    }

    /** Members' nicknames in this group, by account name. */
    public java.util.HashMap<String, String> getMemberNicknames() {
        return memberNicknames;
    }

    public void setMemberNicknames(java.util.HashMap<String, String> memberNicknames) {
        this.memberNicknames = memberNicknames;
    }

    private static String nameOf(String jidOrName) {
        if (jidOrName == null) return "";
        int at = jidOrName.indexOf('@');
        return at < 0 ? jidOrName : jidOrName.substring(0, at);
    }

    public boolean isOwner(String jid) {
        return owner != null && owner.equals(nameOf(jid));
    }

    public boolean isManager(String jid) {
        return managerNames.contains(nameOf(jid));
    }

    public boolean isOwnerOrManager(String jid) {
        return isOwner(jid) || isManager(jid);
    }

    public boolean isMember(String jidOrName) {
        return memberListName.contains(nameOf(jidOrName));
    }

    public boolean isMemberBanSpeak(String name) {
        return banSpeakMembers != null && banSpeakMembers.contains(nameOf(name));
    }

    /** The members as group users, made once each from the user store. */
    private transient java.util.HashMap<String, GroupUser> memberUsers = new java.util.HashMap<>();

    /** A member with its nickname and role in this group, or null when the name is no member. */
    public GroupUser getMemberByName(String name) {
        String n = nameOf(name);
        if (!isMember(n)) return null;
        synchronized (this) {
            if (memberUsers == null) memberUsers = new java.util.HashMap<>();
            GroupUser member = memberUsers.get(n);
            if (member == null) {
                User user = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(n);
                if (user == null) return null;
                member = new GroupUser(user);
                String nickname = memberNicknames.get(n);
                if (nickname != null) member.loadNickname(nickname);
                member.setGroupRole(isOwner(n) ? "group_owner" : isManager(n) ? "group_manager" : "");
                memberUsers.put(n, member);
            }
            return member;
        }
    }

    /** The member with this JID (only its name part counts), or null. */
    public GroupUser getMemberByJID(String jid) {
        return getMemberByName(jid);
    }

    /** A member as a user, or null when the name is no member. */
    public User getUserByName(String name) {
        if (!isMember(name)) return null;
        return ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(nameOf(name));
    }


    public java.util.ArrayList<String> getAttentionMembers() {
        return attentionMembers;
    }

    public void setAttentionMembers(java.util.ArrayList<String> attentionMembers) {
        this.attentionMembers = attentionMembers;
    }
}
