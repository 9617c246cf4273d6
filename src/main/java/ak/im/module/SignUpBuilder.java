/*
 * Collects the values of one sign-up request as strings, through paired getters and setters.
 * Nothing is checked or required here, so each field stays null until its setter runs. Callers
 * must fill the fields the request needs before reading them.
 */
package ak.im.module;

/**
 * What a sign-up request sends: the request id, account, key and contact details.
 */
public class SignUpBuilder {
    private String reqId;
    /**
     * The password is held as a plain String for as long as this object lives.
     */
    private String password;
    private String userName;
    private String nickname;
    /**
     * keydata is stored exactly as given, with no format or encoding check.
     */
    private String keydata;
    private String sn;
    private String emailAddress;
    /**
     * The contact fields from emailAddress to whatsAppId do not depend on each other, and any of
     * them may stay null.
     */
    private String weChatNickName;
    private String bdsId;
    private String thurayaId;
    private String whatsAppId;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getKeydata() {
        return keydata;
    }

    public void setKeydata(String keydata) {
        this.keydata = keydata;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getWeChatNickName() {
        return weChatNickName;
    }

    public void setWeChatNickName(String weChatNickName) {
        this.weChatNickName = weChatNickName;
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
}
