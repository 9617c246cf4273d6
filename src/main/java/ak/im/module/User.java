package ak.im.module;

/**
 * A user of the server.
 */
public class User implements Cloneable, java.io.Serializable {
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

    public String getHeadImgThumb() {
        return headImgThumb;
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
    /** Names of the contacts who have this user as a friend / whom this user has asked. */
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
}
