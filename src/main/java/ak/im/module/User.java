package ak.im.module;

/**
 * A user of the server.
 */
public class User implements Cloneable, java.io.Serializable, android.os.Parcelable {
    private boolean passcodeSwitch;
    private java.util.HashMap<Integer, String> publicFields = new java.util.HashMap<>();
    private String name;
    private String JID;
    private String nickName;
    private String remarkNickName;
    private String gender;
    private String akeyId;
    private String bindingID;
    private String phone;
    private String emailAddress;
    private String headImgThumb;
    private String headImgOrignal;
    private String user_role_id;
    private long versionCode;
    private boolean pushStatus;
    private String relation;

    public User() {
    }

    public User(String name, String jid) {
        this.name = name;
        this.JID = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRemarkNickName() {
        return remarkNickName;
    }

    public void setRemarkNickName(String remarkNickName) {
        this.remarkNickName = remarkNickName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /** The picture's thumbnail; "" for an account without a picture. */
    public String getHeadImgThumb() {
        return headImgThumb == null ? "" : headImgThumb;
    }

    public void setHeadImgThumb(String headImgThumb) {
        this.headImgThumb = headImgThumb;
    }

    public String getHeadImgOrignal() {
        return headImgOrignal;
    }

    public void setHeadImgOrignal(String headImgOrignal) {
        this.headImgOrignal = headImgOrignal;
    }

    public String getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(String user_role_id) {
        this.user_role_id = user_role_id;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    /** True when notices of this chat are muted. */
    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    /** "friend" for a contact, "stranger" otherwise. */
    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    private String showPhoneNumber = "";

    /** Whether friends may see the phone number. */
    public boolean isShowPhoneNumber() {
        return "true".equals(showPhoneNumber);
    }

    public void setShowPhoneNumber(String showPhoneNumber) {
        this.showPhoneNumber = showPhoneNumber;
    }

    /** The remark if set, else the nickname, else the account name. */
    public String getDisplayName() {
        if (remarkNickName != null && !remarkNickName.isEmpty()) return remarkNickName;
        if (nickName != null && !nickName.isEmpty()) return nickName;
        return name;
    }

    /** The index letter of the contact list: the display name's first letter, A to Z, else "#". */
    public String getSortLetters() {
        String display = getDisplayName();
        if (display == null || display.isEmpty()) return "#";
        char c = Character.toUpperCase(display.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    public boolean isFriend() {
        return "friend".equals(relation);
    }


    public java.util.HashMap<Integer, String> getPublicFields() {
        return publicFields;
    }

    public void setPublicFields(java.util.HashMap<Integer, String> publicFields) {
        this.publicFields = publicFields;
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    // ---- plain fields the screens keep on a user: signature (remark), location (region), ids
    private String remark;
    private String region;
    private String securityPhone;
    private String bdsId;
    private String thurayaId;
    private String whatsAppId;
    private String weChatNick;
    private String publicKey;
    private boolean screenShotPunish;
    /** The avatar image as loaded (not kept). */
    private transient android.graphics.Bitmap headImg;
    /** Names of the contacts this user punishes for screenshots / exempts from read protection. */
    private java.util.List<String> fFriendList = new java.util.ArrayList<>();
    private java.util.List<String> fRFriendList = new java.util.ArrayList<>();

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    public String getBdsId() {
        return bdsId;
    }

    public void setBdsId(String bdsId) {
        this.bdsId = bdsId;
    }

    public String getThurayaId() {
        return thurayaId;
    }

    public void setThurayaId(String thurayaId) {
        this.thurayaId = thurayaId;
    }

    public String getWhatsAppId() {
        return whatsAppId;
    }

    public void setWhatsAppId(String whatsAppId) {
        this.whatsAppId = whatsAppId;
    }

    public String getWeChatNick() {
        return weChatNick;
    }

    public void setWeChatNick(String weChatNick) {
        this.weChatNick = weChatNick;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public android.graphics.Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(android.graphics.Bitmap headImg) {
        this.headImg = headImg;
    }

    public java.util.List<String> getfFriendList() {
        return fFriendList;
    }

    public void setfFriendList(java.util.List<String> list) {
        this.fFriendList = list == null ? new java.util.ArrayList<>() : list;
    }

    public java.util.List<String> getfRFriendList() {
        return fRFriendList;
    }

    public void setfRFriendList(java.util.List<String> list) {
        this.fRFriendList = list == null ? new java.util.ArrayList<>() : list;
    }

    // ---- the organisation, labels and other state the contact screens show
    /** Public-info fields: the department id, the group (team) in it, the duty, the labels. */
    public static final int FIELD_DEPARTMENT = 20;
    public static final int FIELD_GROUP = 21;
    public static final int FIELD_DUTY = 22;
    public static final int FIELD_LABELS = 23;
    /** Public-info fields: the contacts this user punishes for screenshots, and those exempt from read protection (JSON arrays of names). */
    public static final int FIELD_SCREEN_PUNISH = 35;
    public static final int FIELD_READ_PUNISH_EXEMPT = 36;

    private String accountStatus;
    private String contactName;
    private String contacFriend;
    private String level61Suo;

    /** The account state, a Garderex.UserStatusType name; null when not known. */
    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    /** The name under which this user's phone number is saved on the phone, if known. */
    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /** The friend-request state towards this user (BroadcastActions.CONTACT_FRIEND_REQUESTED once asked). */
    public String getContacFriend() {
        return contacFriend;
    }

    public void setContacFriend(String contacFriend) {
        this.contacFriend = contacFriend;
    }

    /** The approver level (a Garderex.Level name) of this user. */
    public String getLevel61Suo() {
        return level61Suo;
    }

    public void setLevel61Suo(String level61Suo) {
        this.level61Suo = level61Suo;
    }

    /** The id of the user's department; 0 when none is set. */
    public long getmDepartment() {
        String v = publicFields.get(FIELD_DEPARTMENT);
        if (v == null || v.trim().isEmpty()) return 0L;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The group (team) within the department. */
    public String getmGroup() {
        return publicFields.get(FIELD_GROUP);
    }

    public String getDuty() {
        return publicFields.get(FIELD_DUTY);
    }

    /** The full name of the user's department (with its parents), or null when it is unknown. */
    public String getDetailOrgName() {
        long department = getmDepartment();
        if (department == 0L) return null;
        OrganizationBean org = ak.im.sdk.manager.EnterpriseManager.getInstance().getOrganizationById(String.valueOf(department));
        return org == null ? null : org.getDetailOrgName();
    }

    /** The departments the user belongs to, with the duty in each. */
    public java.util.List<OrgDepBean> getNewGroup() {
        java.util.List<OrgDepBean> list = new java.util.ArrayList<>();
        long department = getmDepartment();
        if (department != 0L) list.add(new OrgDepBean(department, getDuty()));
        return list;
    }

    /** The duty and the group, as one line ("duty group"); empty when neither is set. */
    public String getDutyDepart() {
        String duty = getDuty() == null ? "" : getDuty().trim();
        String group = getmGroup() == null ? "" : getmGroup().trim();
        if (duty.isEmpty()) return group;
        if (group.isEmpty()) return duty;
        return duty + " " + group;
    }

    /** The display name alone (the name screens show without the organisation and group). */
    public String getDisplayNameWithoutOrgAndGroup() {
        return getDisplayName();
    }

    /** The nickname, or the account name when none is set. */
    public String getDisplayNickName() {
        return nickName != null && !nickName.isEmpty() ? nickName : name;
    }

    /** The nickname followed by the group in brackets, when a group is set. */
    public String getGroupAndNickName() {
        String group = getmGroup();
        if (group == null || group.trim().isEmpty()) return getDisplayNickName();
        return getDisplayNickName() + "(" + group.trim() + ")";
    }

    /** The labels as text (a JSON array); null when none are set. */
    public String getLabel() {
        return publicFields.get(FIELD_LABELS);
    }

    /** The labels; empty when none are set. */
    public com.alibaba.fastjson.JSONArray getLabelArray() {
        String v = getLabel();
        if (v == null || v.trim().isEmpty()) return new com.alibaba.fastjson.JSONArray();
        try {
            return com.alibaba.fastjson.JSON.parseArray(v);
        } catch (RuntimeException e) {
            return new com.alibaba.fastjson.JSONArray();
        }
    }

    public void setLabelArray(com.alibaba.fastjson.JSONArray labels) {
        if (labels == null || labels.isEmpty()) {
            publicFields.remove(FIELD_LABELS);
        } else {
            publicFields.put(FIELD_LABELS, labels.toJSONString());
        }
    }


    /** True for the account that answers feedback. */
    public boolean isFeedBackMaster() {
        return name != null && name.equals(ak.im.sdk.manager.AppConfigManager.getInstance().getFeedbackOperator());
    }

    /** A copy with its own field maps and lists (the avatar image is shared). */
    @Override
    public User clone() {
        try {
            User c = (User) super.clone();
            c.publicFields = new java.util.HashMap<>(publicFields);
            c.fFriendList = new java.util.ArrayList<>(fFriendList);
            c.fRFriendList = new java.util.ArrayList<>(fRFriendList);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the view tag key of a user, and whether the account is signed out
    /** The key under which a row's view keeps its user (View.setTag(int, Object)). */
    public static final int userKeyHash = -835572091;
    /** "logout" once the account was signed out (cancelled), else null. */
    private String userStatus;

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    /** The version of the app the user's session runs. */
    private String appVer;
    /** The platform (the company's build) of the user's session. */
    private String mPlatform;

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getmPlatform() {
        return mPlatform;
    }

    public void setmPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }
    /** The nickname, else the account name: the display name without the remark. */
    public String getDisplayNameWithoutRemark() {
        if (nickName != null && !nickName.isEmpty()) return nickName;
        return name;
    }

    /** The pinyin of the display name, for sorting and indexing. */
    public String getNamepy() {
        String dn = getDisplayName();
        return dn == null ? "" : ak.im.utils.PinyinUtil.getPingYin(dn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A user crosses a Parcel as its serialized fields (the avatar image stays behind). */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final android.os.Parcelable.Creator<User> CREATOR = new android.os.Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(android.os.Parcel source) {
            return (User) source.readSerializable();
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
