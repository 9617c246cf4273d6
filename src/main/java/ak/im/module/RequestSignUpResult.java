/*
 * Holds the server's code, description and request id together with the phone, email, user name,
 * password and nickname, each with a getter and a setter. Nothing is checked or derived: Strings
 * stay null and codes 0 until set, and any setter may overwrite a value later.
 */
package ak.im.module;

/**
 * The server's answer to a sign-up request, and what the user entered since.
 */
public class RequestSignUpResult {
    private int returnCode;
    private String description;
    private String reqId;
    /**
     * phone and email are set independently; this class does not require either one, or check that
     * they are consistent.
     */
    private String phone;
    private String email;
    private String userName;
    private String password;
    private String nickname;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * setReturnCode and setDescription are independent, so changing the code leaves the old
     * description in place unless it is also set.
     */
    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** How the code was sent: 0 when it went out by SMS and the description says so to the user. */
    private int sMsCode;

    /**
     * The accessors are spelled with a capital S while the field starts with a lower-case s;
     * callers must use the getSMsCode and setSMsCode forms.
     */
    public int getSMsCode() {
        return sMsCode;
    }

    public void setSMsCode(int sMsCode) {
        this.sMsCode = sMsCode;
    }
}
