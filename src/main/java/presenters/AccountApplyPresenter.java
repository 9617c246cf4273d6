package presenters;

import android.net.Uri;

import java.io.File;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;

/**
 * What the account application screen asks of its presenter: the SMS code, the ID and
 * organization photos, the checks of the form and sending it.
 */
public interface AccountApplyPresenter extends IdNoChecker {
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

    String getRequestId(String phoneNum) throws Throwable;

    void getSmsVerifyCode(String phoneNumber);

    Observable<String> getSmsVerifyCodeObservable(String phoneNumber);

    void handleApplyResult(RestfulResult result);

    void handleSelectCountry(String country, String phoneBill, String countryCode);

    void handleSomethingAfterChooseImage(Uri data);

    void handleSomethingAfterChooseImage(String rawImagePath);

    void startCommit();

    String verifySmsCodeValidity(String reqId, String smsCode);
}
