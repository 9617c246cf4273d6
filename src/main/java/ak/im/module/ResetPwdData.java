/*
 * Four mutable fields, each with a getter and a setter: request id, phone, return code and
 * description. Nothing is checked, so an unset returnCode reads 0 and unset Strings read null.
 */
package ak.im.module;

/**
 * The server's answer to a password reset request.
 */
public class ResetPwdData {
    private String reqId;
    private String phone;
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
