/*
 * Declares the account application screen's presenter on top of IdNumberCheckPresenter, and
 * carries ApplyParams, the value that doAccountApply takes. The SMS code can be requested either
 * through a void call or as an Observable. The form is checked by separate boolean check methods,
 * and the three photos are held as files with their names. handleApplyResult takes the same
 * RestfulResult type that doAccountApply emits.
 */
package presenters;

import android.net.Uri;

import java.io.File;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;

/**
 * What the account application screen asks of its presenter: the SMS code, the ID and
 * organization photos, the checks of the form and sending it.
 */
public interface AccountApplyPresenter extends IdNumberCheckPresenter {
    void cancelCountDownTimer();

    boolean checkAccount();

    boolean checkGander();

    boolean checkName();

    boolean checkOrgName();

    boolean checkPassword();

    boolean checkSmsVerifyCode();

    void destroy();

    File getCurrentSetImageFile();

    short getCurrentSetImageType();

    /** 1 for the ID front, 2 for the ID back, 3 for the organization certificate. */
    void setCurrentSetImageType(short type);

    File getIDBackFile();

    String getIDBackFileName();

    File getIDFrontFile();

    String getIDFrontFileName();

    File getOrgNameFile();

    String getOrgNameFileName();

    /**
     * Declares Throwable, so every caller must catch or rethrow any error type, checked or not.
     */
    String getRequestId(String phoneNum) throws Throwable;

    void getSmsVerifyCode(String phoneNumber);

    Observable<String> getSmsVerifyCodeObservable(String phoneNumber);

    void handleApplyResult(RestfulResult result);

    void handleSelectCountry(String country, String phoneBill, String countryCode);

    /**
     * Overloaded: a chosen image may arrive here as a Uri or, in the next method, as a raw file
     * path.
     */
    void handleSomethingAfterChooseImage(Uri data);

    void handleSomethingAfterChooseImage(String rawImagePath);

    void startCommit();

    String verifySmsCodeValidity(String reqId, String smsCode);

    /** Sends the application with its form; the server's answer is emitted. */
    Observable<RestfulResult> doAccountApply(ApplyParams params);

    /** The fields of an account application, set in a chain. */
    final class ApplyParams {
        private String reqId;
        private String smsCode;
        private String password;
        private String nickname;
        private String gander;
        private String group;
        private String idNo;
        private String remark;

        /**
         * The constructor is private, so newBuilder is the only way to get an instance, and each
         * instance starts with every field null.
         */
        private ApplyParams() {
        }

        /**
         * Returns a new object on each call, so two applications never share fields.
         */
        public static ApplyParams newBuilder() {
            return new ApplyParams();
        }

        /**
         * Each setter stores its value unchecked and returns this, so a form is built as
         * newBuilder().setReqid(id).setSMSCode(code).setPassword(pw), and any field never set
         * stays null. Setter and getter names differ in case, such as setReqid with getReqId.
         */
        public ApplyParams setReqid(String reqId) {
            this.reqId = reqId;
            return this;
        }

        public String getReqId() {
            return reqId;
        }

        public ApplyParams setSMSCode(String smsCode) {
            this.smsCode = smsCode;
            return this;
        }

        public String getSMSCode() {
            return smsCode;
        }

        public ApplyParams setPassword(String password) {
            this.password = password;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public ApplyParams setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public String getNickname() {
            return nickname;
        }

        public ApplyParams setGander(String gander) {
            this.gander = gander;
            return this;
        }

        public String getGander() {
            return gander;
        }

        public ApplyParams setGroup(String group) {
            this.group = group;
            return this;
        }

        public String getGroup() {
            return group;
        }

        public ApplyParams setIDNO(String idNo) {
            this.idNo = idNo;
            return this;
        }

        public String getIDNO() {
            return idNo;
        }

        /**
         * The order of the setters in a chain does not matter, since each one writes only its own
         * field.
         */
        public ApplyParams setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public String getRemark() {
            return remark;
        }
    }
}
