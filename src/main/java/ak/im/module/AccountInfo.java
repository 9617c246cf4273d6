package ak.im.module;

/**
 * An account that has logged in on this device, offered again on the login screen.
 */
public class AccountInfo {
    private String phone = "";

    public AccountInfo() {
    }

    public AccountInfo(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** Whether phone holds a phone number (else an account id). */
    private boolean userPhone = true;
    /** The id of the server the account belongs to. */
    private String serverId = "";
    /** The account's name on the server. */
    private String unitId = "";
    /** The address of the account's avatar. */
    private String headUrl = "";
    /** The saved password, kept only when savePwdTag is not 0. */
    private String pwd = "";
    /** 1 when the user chose to keep the password on this device, else 0. */
    private int savePwdTag = 0;

    public boolean isUserPhone() {
        return userPhone;
    }

    public void setUserPhone(boolean userPhone) {
        this.userPhone = userPhone;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getSavePwdTag() {
        return savePwdTag;
    }

    public void setSavePwdTag(int savePwdTag) {
        this.savePwdTag = savePwdTag;
    }

    @Override
    public String toString() {
        return "AccountInfo{phone=" + phone + ", serverId=" + serverId + ", unitId=" + unitId + ", savePwdTag=" + savePwdTag + "}";
    }
}
