package ak.im.module;

/**
 * A user of the server.
 */
public class User {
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

    public boolean isPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }
}
