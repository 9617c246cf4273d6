package views;

import android.graphics.Bitmap;

/**
 * The account application form as its presenter reads and drives it.
 */
public interface AccountApplyView extends IdNumberCheckView {
    String getCountryCode();

    String getPhoneNumber();

    String getSmsVerifyCode();

    String getPassword();

    String getName();

    String getGender();

    String getOrgName();

    String getRemark();

    void setCountryTxt(String txt);

    void setIDFrontImage(Bitmap bitmap);

    void setIDBackImage(Bitmap bitmap);

    void setOrgCertifyImage(Bitmap bitmap);

    /** Shows the seconds left before another SMS code may be asked for. */
    void updateGetSmsCodeText(int time);

    void disableSMSCodeView();

    void enableSMSCodeView();

    void showCommitDialog();

    void dismissCommitDialog();

    void refreshViewAfterSuccess();

    void refreshViewAfterFailed();

    void intentToQueryActivity(String phone, String id);

    void finishActivity();
}
