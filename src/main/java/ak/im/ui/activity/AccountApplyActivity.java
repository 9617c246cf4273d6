/*
 * Drives an account application form and hands the work to an AccountApplyPresenterImpl created in
 * init. The activity implements AccountApplyView, so the presenter reads the phone, ID number,
 * name, organisation, password, gender, remark and SMS code from it. The presenter pushes back
 * images, country text, the resend countdown and dialog state. Taps on the three image slots and
 * the gender field open one shared popup whose two buttons are rebound for gender choice, picking
 * (camera or album) or retry (pick again or view the current image). The capture and album
 * handlers set the presenter's image type to 1, 2 or 3, and onActivityResult passes the returned
 * Uri or file to the presenter.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AKTextInputFilter;
import ak.im.module.IDNOInputFilter;
import ak.im.module.PasswordInputFilter;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import app.presenter.impl.AccountApplyPresenterImpl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import views.AccountApplyView;
import presenters.AccountApplyPresenter;

import java.io.File;

public class AccountApplyActivity extends SwipeBackActivity implements AccountApplyView {
    private final String logTag="AccountApplyActivity";
    private TextView countryNameView,getSmsCodeView,genderChooseView,applyInfoQueryView;
    private ImageView togglePasswordView;
    private Button commitButton=null;
    private EditText phoneEditText=null,verifyCodeEditText=null,nicknameEditText=null,idNoEditText=null,
    orgNameEditText=null,passwordEditText=null;
    private TextView remarkView=null,idFrontHintView,idBackHintView,orgCertifyHintView,checkExampleView;
    private ImageView idFrontImageView,idBackImageView,orgCertifyImageView;
    /**
     * Starts at 0, so the first tap always passes the two-second check in onSmsCodeClicked.
     */
    private long lastSmsClickTime;
    private AccountApplyPresenter presenter;
    private final String genderMaleValue="male",genderFemaleValue="female";
    /**
     * Stays null until a choice is made in the gender popup, and getGender returns it unchanged.
     */
    private String gender=null;
    /**
     * Popup modes used by showImageChoicePopup: 1 is gender, 2 to 4 pick an image for front, back
     * or certificate, and 5 to 7 are the retry variants of those three slots.
     */
    private final short GENDER_CHOICE=1,ID_FRONT_PICK=2,ID_BACK_PICK=3,ORG_CERTIFY_PICK=4,ID_FRONT_RETRY=5,ID_BACK_RETRY=6
    ,ORG_CERTIFY_RETRY=7;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_apply);
        // init looks up views, so it runs only after the layout is inflated.
        init();
    }
    private void onBackClicked(View v){
        finish();
    }
    private void onGenderChooseClicked(View v){
        showImageChoicePopup(GENDER_CHOICE);
    }
    private void onIdFrontClicked(View v){
        // When a valid file for this slot already exists, the popup offers pick again or view
        // current instead of camera or album.
        if( FileUtil.checkPathValid(presenter.getIDFrontFileName())){
            showImageChoicePopup(ID_FRONT_RETRY);
        }else {
            showImageChoicePopup(ID_FRONT_PICK);
        }

    }
    private void onIdBackClicked(View v){
        if( FileUtil.checkPathValid(presenter.getIDBackFileName())){
            showImageChoicePopup(ID_BACK_RETRY);
        }else {
            showImageChoicePopup(ID_BACK_PICK);
        }
    }
    private void onOrgCertifyClicked(View v){
        if( FileUtil.checkPathValid(presenter.getOrgNameFileName())){
            showImageChoicePopup(ORG_CERTIFY_RETRY);
        }else {
            showImageChoicePopup(ORG_CERTIFY_PICK);
        }
    }
    private void onGenderTextClicked(View v){
        showImageChoicePopup(GENDER_CHOICE);
    }
    private void onSmsCodeClicked(View v){
        // 2秒内的重复点击忽略
        if((System.currentTimeMillis() - lastSmsClickTime < 2000L)){
            Log.w(logTag,"sorry,i think you find thing,ignore you");
            return;
        }
        verifyCodeEditText.requestFocus();
        // The timestamp is taken only for a tap that goes on to request a code.
        lastSmsClickTime = System.currentTimeMillis();
        presenter.getSmsVerifyCode(getPhoneNumber());
    }
    private void onPasswordToggleClicked(View v){
        String pwd=getPassword();
        // Only the exact text-plus-password combination counts as hidden. Any other input type is
        // switched back to hidden.
        if(passwordEditText.getInputType()== (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD))
        {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            togglePasswordView.setImageResource(R.drawable.ic_account_apply_display_pwd);
        }
        else
        {
            togglePasswordView.setImageResource(R.drawable.ic_account_apply_hide_pwd);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // After the input type changes, the cursor is placed at the length of the trimmed
        // password.
        if(!TextUtils.isEmpty(pwd))
        {
            passwordEditText.setSelection(pwd.length());
        }
        else
        {
            Log.w(logTag,"pwd is null");
        }
    }
    private void onRemarkClicked(View v){
        Intent inputContentIntent=new Intent(this, InputContentActivity.class);
        inputContentIntent.putExtra("purpose","input_remark");
        inputContentIntent.putExtra("input_content_key",getRemark());
        // Request code 7 is matched in onActivityResult, which writes the returned text back into
        // the remark view.
        startActivityForResult(inputContentIntent,7);
    }
    private void onCommitClicked(View v){
        presenter.startCommit();
    }
    private void onCountryClicked(View v){
        GardeRexUtils.startSelectCountry(this);
    }
    private void onApplyInfoQueryClicked(View v){
        intentToQueryActivity(getPhoneNumber(),getIDNO());
    }
    private void onCheckExampleClicked(View v){
        checkHttpImage("http://images.example/png/certify_example.png");
    }
    private void onPopupDismissClicked(View v){
        getIBaseActivity().dismissPopup();
    }
    private void onPickIdFrontFromAlbum(View v){
        getIBaseActivity().dismissPopup();
        // Type 1 tells the presenter the next image result belongs to the ID front slot. Type 2 is
        // the back and type 3 the certificate.
        presenter.setCurrentSetImageType((short) 1);
        GardeRexUtils.pickImage(this);
    }
    private void onCaptureIdBack(View v){
        getIBaseActivity().dismissPopup();
        GardeRexUtils.captureImage(this,presenter.getIDBackFile(),getIBaseActivity());
        presenter.setCurrentSetImageType((short) 2);
    }
    private void onPickIdBackFromAlbum(View v){
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 2);
        GardeRexUtils.pickImage(this);
    }
    private void onCaptureOrgCertify(View v){
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 3);
        GardeRexUtils.captureImage(this,presenter.getOrgNameFile(),getIBaseActivity());
    }
    private void onPickOrgCertifyFromAlbum(View v){
        getIBaseActivity().dismissPopup();
        presenter.setCurrentSetImageType((short) 3);
        GardeRexUtils.pickImage(this);
    }
    private void onRepeatChoose(int type,View v){
        getIBaseActivity().dismissPopup();
        // Maps each retry mode to the matching pick mode and reopens the same popup with camera
        // and album buttons.
        if(ID_FRONT_RETRY==type)
            showImageChoicePopup(ID_FRONT_PICK);
        else if(ID_BACK_RETRY==type)
            showImageChoicePopup(ID_BACK_PICK);
        else if(ORG_CERTIFY_RETRY==type)
            showImageChoicePopup(ORG_CERTIFY_PICK);
    }
    private void onCheckCurrentImage(int type,View v){
        getIBaseActivity().dismissPopup();
        String path;
        if(ID_FRONT_RETRY==type)
            path=presenter.getIDFrontFileName();
        else if(ID_BACK_RETRY==type)
            path=presenter.getIDBackFileName();
        else if(ORG_CERTIFY_RETRY==type)
            path=presenter.getOrgNameFileName();
        else {
            Log.w(logTag,"keep douing");
            return;
        }
        checkLocalImage(path);
    }
    private void showImageChoicePopup(int type){
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        View contentView = getIBaseActivity().getPopupView();
        // The popup and its view are built once and stored through initPopup. Later calls reuse
        // them and only rebind btn_1 and btn_2.
        if (popupWindow == null) {
        contentView = getLayoutInflater().inflate(
                R.layout.account_apply_popup_layout, null);
        // The height fills the screen below the status bar. For example, a 2340 px screen with an
        // 80 px status bar gives a 2260 px popup.
        int h = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(this);
        int w = LinearLayout.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(contentView, w, h, true);
        getIBaseActivity().initPopup(contentView, popupWindow);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(
            v -> getIBaseActivity().dismissPopup());
        // A tap anywhere on the popup's background dismisses it, like the cancel button.
        contentView.setOnClickListener(this::onPopupDismissClicked);
        }
        // The keyboard is closed before the popup is shown over the form.
        getIBaseActivity().closeInput();
        Button btn1 = contentView.findViewById(R.id.btn_1);
        Button btn2 =  contentView.findViewById(R.id.btn_2);
        if(type==GENDER_CHOICE){
            btn1.setText(ResourceUtils.getString(context,R.string.male));
            btn2.setText(ResourceUtils.getString(context,R.string.female));
            btn1.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // The stored value is the fixed "male" or "female" string, while the visible label
                // uses the localized resource.
                gender=genderMaleValue;
                ((TextView)findViewById(R.id.tv_gander)).setText(ResourceUtils.getString(context,R.string.male));
                // The choose-hint text is cleared once a gender has been picked.
                genderChooseView.setText("");
            });
            btn2.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                gender=genderFemaleValue;
                ((TextView)findViewById(R.id.tv_gander)).setText(ResourceUtils.getString(context,R.string.female));
                genderChooseView.setText("");
            });
        }else if(type==ID_FRONT_PICK){
            btn1.setText(ResourceUtils.getString(context,R.string.shooting));
            btn2.setText(ResourceUtils.getString(context,R.string.get_picture_from_album));
            btn1.setOnClickListener( v -> {
                getIBaseActivity().dismissPopup();
                presenter.setCurrentSetImageType((short) 1);
                // The camera writes into the presenter's ID front file. onActivityResult then
                // reads that file back through getCurrentSetImageFile.
                GardeRexUtils.captureImage(this,presenter.getIDFrontFile(),getIBaseActivity());});
            btn2.setOnClickListener(this::onPickIdFrontFromAlbum);
        }
        else if(type==ID_BACK_PICK){
            btn1.setText(ResourceUtils.getString(context,R.string.shooting));
            btn2.setText(ResourceUtils.getString(context,R.string.get_picture_from_album));
            btn1.setOnClickListener( this::onCaptureIdBack);
            btn2.setOnClickListener(this::onPickIdBackFromAlbum);
        }else if(type==ORG_CERTIFY_PICK){
            btn1.setText(ResourceUtils.getString(context,R.string.shooting));
            btn2.setText(ResourceUtils.getString(context,R.string.get_picture_from_album));
            btn1.setOnClickListener( this::onCaptureOrgCertify);
            btn2.setOnClickListener(this::onPickOrgCertifyFromAlbum);
        }else {
            btn1.setText(ResourceUtils.getString(context,R.string.repeat_choose));
            btn2.setText(ResourceUtils.getString(context,R.string.check_current_img));
            btn1.setOnClickListener(v -> onRepeatChoose(type,v));
            btn2.setOnClickListener(v -> onCheckCurrentImage(type,v));
        }
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        View view = findViewById(R.id.tv_title_back);
        // A y offset of minus the anchor's height places the popup's top at the top of the title
        // back view, not below it.
        popupWindow.showAsDropDown(view, 0,
                -view.getHeight());
    }

    public void checkHttpImage(String imgUrl) {
        GardeRexUtils.startImageActivityOpenHttp(this,imgUrl);
    }
    public void checkLocalImage(String fileName) {
        GardeRexUtils.startImageActivityOpenFile(this,fileName);
    }
    @Override
    public void dismissCommitDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public String getCountryCode() {
        return AppConfigManager.getInstance().getCountryCode();
    }

    @Override
    public void intentToQueryActivity(String phone,String id) {
        Intent queryIntent=new Intent(this,QueryApplyActivity.class);
        queryIntent.putExtra("phone_key",phone);
        queryIntent.putExtra("id_key",id);
        startActivity(queryIntent);
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getIDNO() {
        return idNoEditText.getText().toString().trim();
    }

    @Override
    public String getName() {
        return nicknameEditText.getText().toString().trim();
    }

    @Override
    public String getOrgName() {
        return orgNameEditText.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return passwordEditText.getText().toString().trim();
    }

    @Override
    public String getPhoneNumber() {
        String countryCode = getCountryCode();
        // For code "86" the number is used as typed. For other codes it is prefixed with "00" and
        // the code, so code "44" with input "123" gives "0044123".
        String account = "86".equals(countryCode) ? phoneEditText.getText().toString().trim() : ("00" + countryCode + phoneEditText.getText().toString().trim());
        return account;
    }

    @Override
    public String getRemark() {
        return remarkView.getText().toString().trim();
    }

    @Override
    public String getSmsVerifyCode() {
       // Without SMS support the form submits a fixed code instead of the field's contents.
       if(!AppConfigManager.isSupportSmsService())
           return "1024";
       return verifyCodeEditText.getText().toString().trim();
    }


    protected void init(){
        findViewById(R.id.tv_title_back).setOnClickListener(this::onBackClicked);
        countryNameView = findViewById(R.id.country_name_txt);
        phoneEditText = (EditText) findViewById(R.id.account_txt);
        verifyCodeEditText = (EditText) findViewById(R.id.verify_code_edit_text);
        getSmsCodeView=(TextView) findViewById(R.id.get_sms_code_txt);
        genderChooseView=(TextView) findViewById(R.id.tv_gander_choose);
        genderChooseView.setOnClickListener(this::onGenderChooseClicked);
        findViewById(R.id.tv_gander).setOnClickListener(this::onGenderTextClicked);
        getSmsCodeView.setOnClickListener(this::onSmsCodeClicked);
        nicknameEditText=(EditText)findViewById(R.id.nickname_edit_txt);
        // Nickname input passes the Chinese-word filter and is capped at 5 characters.
        nicknameEditText.setFilters(new InputFilter[]{AKTextInputFilter.Companion.chineseWordFilter(),new InputFilter.LengthFilter(5)});
        idNoEditText=(EditText)findViewById(R.id.et_id_no);
        orgNameEditText=(EditText)findViewById(R.id.et_org_name);
        passwordEditText=(EditText)findViewById(R.id.pwd_txt);
        // Password input passes PasswordInputFilter and is capped at 15 characters.
        final InputFilter[] f =new InputFilter[]{new PasswordInputFilter(),new InputFilter.LengthFilter(15)};
        passwordEditText.setFilters(f);
        togglePasswordView=(ImageView) findViewById(R.id.display_hide_switch);
        togglePasswordView.setOnClickListener(this::onPasswordToggleClicked);
        // ID number input passes IDNOInputFilter and is capped at 18 characters.
        idNoEditText.setFilters(new InputFilter[]{new IDNOInputFilter(),new InputFilter.LengthFilter(18)});
        remarkView=(TextView)findViewById(R.id.et_remark);
        remarkView.setOnClickListener(this::onRemarkClicked);
        commitButton=(Button)findViewById(R.id.btn_commit_apply);
        commitButton.setOnClickListener(this::onCommitClicked);
        countryNameView.setOnClickListener(this::onCountryClicked);
        applyInfoQueryView=(TextView)findViewById(R.id.tv_apply_info_query);
        applyInfoQueryView.setOnClickListener(this::onApplyInfoQueryClicked);
        idFrontHintView=(TextView) findViewById(R.id.tv_add_id_front);
        idBackHintView=(TextView) findViewById(R.id.tv_add_id_back);
        orgCertifyHintView=(TextView)findViewById(R.id.tv_add_org_certify);
        checkExampleView=(TextView)findViewById(R.id.tv_check_example);
        checkExampleView.setOnClickListener(this::onCheckExampleClicked);
        idFrontImageView=(ImageView)findViewById(R.id.iv_id_front);
        idBackImageView=(ImageView)findViewById(R.id.iv_id_back);
        orgCertifyImageView=(ImageView) findViewById(R.id.iv_org_certify);
        idFrontImageView.setOnClickListener(this::onIdFrontClicked);
        idBackImageView.setOnClickListener(this::onIdBackClicked);
        orgCertifyImageView.setOnClickListener(this::onOrgCertifyClicked);
        // The presenter is created last, after every view it may read through the getters has been
        // bound.
        presenter=new AccountApplyPresenterImpl(this);
    }

    /**
     * 处理国家选择、图库、相机和备注输入返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, including a user backing out, are ignored for every request
        // code.
        if(resultCode!= RESULT_OK)
            return;
        switch (requestCode){
            case 25:
                if(data==null)
                {
                    Log.w(logTag,"null data"+"-country-select");
                    break;
                }
                String countryName=data.getStringExtra("countryName");
                String countryNumber=data.getStringExtra("countryNumber");
                String countryRegion=data.getStringExtra("countryRegion");
                presenter.handleSelectCountry(countryName,countryNumber,countryRegion);
                break;
            // This case takes the Uri carried in the result intent, which the inline note marks as
            // the gallery.
            case 3:{
                    if(data!=null)
                        {
                            Uri uri = data.getData(); // 图库
                            presenter.handleSomethingAfterChooseImage(uri);
                            Log.w(logTag,"we get file path");
                        }
                    break;
            }
            case 4: {
                        // This case reads no intent data. It uses the file the presenter holds for
                        // the current image type, and stops if there is none.
                        File temp = presenter.getCurrentSetImageFile();
                        if(temp==null)
                        {
                            break;
                        }
                        presenter.handleSomethingAfterChooseImage(temp.getAbsolutePath());
                        break;

            }
            case 7:
                //处理备注
                if(data!=null)
                {
                    // The returned remark replaces the view text, even when the extra is absent
                    // and the view becomes empty.
                    String remark=data.getStringExtra("input_content_key");
                    remarkView.setText(remark);
                }
            default:break;
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void refreshViewAfterFailed() {
        // On failure only the progress dialog closes, and the form stays open for another attempt.
        dismissCommitDialog();
    }

    @Override
    public void refreshViewAfterSuccess() {
        // On success the dialog is dismissed, the toast is shown and the screen closes right away.
        dismissCommitDialog();
        showToastView(ResourceUtils.getString(context,R.string.apply_success));
        finish();
    }

    @Override
    public void setCountryTxt(String txt) {
        countryNameView.setText(txt);
    }

    @Override
    public void setIDBackImage(Bitmap bitmap) {
        idBackImageView.setImageBitmap(bitmap);
        idBackHintView.setVisibility(View.GONE);
    }

    @Override
    public void setIDFrontImage(Bitmap bitmap) {
        idFrontImageView.setImageBitmap(bitmap);
        idFrontHintView.setVisibility(View.GONE);
    }

    @Override
    public void setOrgCertifyImage(Bitmap bitmap) {
        orgCertifyImageView.setImageBitmap(bitmap);
        orgCertifyHintView.setVisibility(View.GONE);
    }

    @Override
    public void showCommitDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context,R.string.committing));
    }

    @Override
    public void showToastView(String msg) {
        getIBaseActivity().showToast(msg);
    }

    @Override
    public void updateGetSmsCodeText(int time) {
        // A positive value shows the countdown and disables the view at 0.6 alpha. Zero or below
        // restores the label, the enabled state and full opacity.
        if (time > 0) {
            getSmsCodeView.setText(String.format(ResourceUtils.getString(context,R.string.x_s_resend), time));
            getSmsCodeView.setEnabled(false);
            getSmsCodeView.setAlpha(0.6f);
        } else {
            getSmsCodeView.setText(ResourceUtils.getString(context,R.string.get_verify_code));
            getSmsCodeView.setEnabled(true);
            getSmsCodeView.setAlpha(1f);
        }
    }

	@Override
	public void disableSMSCodeView(){
	}

	@Override
	public void enableSMSCodeView(){
	}
	
}
