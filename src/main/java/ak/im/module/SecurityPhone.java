package ak.im.module;

/**
 * The phone number being bound and the id of its verification request.
 */
public class SecurityPhone {
    private String reqId;
    private String mPhoneNum;

    public SecurityPhone() {
    }

    public SecurityPhone(String reqId, String phoneNum) {
        this.reqId = reqId;
        this.mPhoneNum = phoneNum;
    }

    public String getReqId() {
        return reqId;
    }

    public String getmPhoneNum() {
        return mPhoneNum;
    }
}
