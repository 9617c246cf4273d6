/*
 * Lets the signed-in user bind a new security phone number through an SMS code exchanged with the
 * server over the XMPP connection. The get-code button checks the number, shows a progress dialog
 * and posts a SmsRequestEvent. An async subscriber sends a SecurityPhoneIQ and waits for the
 * reply, then posts a SmsSendResultEvent. The main-thread subscriber then locks the phone field,
 * enables the submit button and starts a 60-tick countdown whose ticks reach the UI through
 * myHandler. Submit re-checks that the typed number still equals wholePhone and posts a
 * SecuritySubmitEvent, whose async handler reports through SecuritySubmitResultEvent. Results
 * travel as strings: null means failure, "success" means success, and any other text is a server
 * or network message shown as a toast.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.module.SecurityPhone;
import ak.im.module.User;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.CountryRelativeLayout;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import garderex.worker.BackgroundWorker;
import ak.smack.ErrorTextParser;
import ak.smack.SecurityPhoneIQ;
import app.event.UserInfoUpdateEvent;
import countdown.CountDownHandler;
import countdown.CountDownListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 绑定新的手机号码页面
 */

public class BindIngPhoneActivity extends SwipeBackActivity {

    /**
     * Back button in the title bar; refreshTitleColor also swaps its background between the secure
     * and non-secure selectors.
     */
    private TextView titleView;
    private CountryRelativeLayout countryLayout;
    /**
     * Runs the countdown handler off the main thread; created in init and destroyed in onDestroy.
     */
    private BackgroundWorker smsWorker;
    /**
     * Country code used by requestSmsCode to build wholePhone; starts from AppConfigManager in
     * init and is replaced when the country picker returns a result.
     */
    private String countryCode;

    /**
     * Empty marker event posted by the get-code button so that the network request runs on an
     * EventBus background thread.
     */
    public class SmsRequestEvent {
    }

    /**
     * Carries the string returned by requestSmsCode back to the main thread, using the null /
     * "success" / message convention.
     */
    public class SmsSendResultEvent {
        private String result;

        public SmsSendResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Captures the typed code and the reqId on the main thread, so the async handler does not need
     * to read views.
     */
    public class SecuritySubmitEvent {
        String smsCode;
        private String reqId;

        public SecuritySubmitEvent(String smsCode, String reqId) {
            this.smsCode = smsCode;
            this.reqId = reqId;
        }

        public String getReqId() {
            return reqId;
        }

        public String getSmsCode() {
            return smsCode;
        }
    }

    /**
     * Carries the string returned by submitSecurityPhone to the main thread, using the same
     * three-way convention as SmsSendResultEvent.
     */
    public class SecuritySubmitResultEvent {
        private String result;

        public SecuritySubmitResultEvent(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }

    private Button getCodeButton = null;
    private Button setButton = null;

    private EditText phoneInput = null;
    private EditText codeInput = null;

    private ProgressDialog progressDialog = null;
    /**
     * Full number that the last code request was made for; stays null until requestSmsCode runs.
     * Submit compares it with the current input, sends it in the IQ and returns it to the caller
     * on success.
     */
    private String wholePhone = null;
    /**
     * Replaced by the server's SecurityPhone after a successful code request; its reqId must be
     * non-null before submit is allowed, and its number is stored locally once the submit
     * succeeds.
     */
    private SecurityPhone securityPhone = new SecurityPhone();

    /**
     * Moves countdown callbacks from the worker thread onto the main thread. Message what 1
     * carries the remaining seconds in arg1, and what 2 signals the end.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 点击获取按钮之后，显示(xx秒后再获取)，然后每隔一秒显示xx秒
                if (msg.arg1 <= 9) {
                    // Pads single digits so the label width stays steady: arg1 7 shows "07" plus
                    // the suffix, while arg1 42 shows "42" plus the suffix.
                    getCodeButton.setText("0" + msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
                } else {
                    getCodeButton.setText(msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
                }
            }
            if (msg.what == 2) {
                // 读秒完成
                resetGetCodeButton();
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause; it only reacts to the title-refresh
     * broadcast.
     */
    private BroadcastReceiver mSendSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_REFRESH_TITLE.equals(action)) {
                refreshTitleColor();
            }
        }
    };

    /**
     * 完成读秒流程
     */
    @SuppressLint("SetTextI18n")
    private void resetGetCodeButton() {
        // Runs on the main thread when myHandler receives what 2. It makes the button clickable
        // again with the resend label and unlocks the phone field, so a different number can be
        // requested.
        getCodeButton.setTextColor(Color.parseColor("#808080"));
        getCodeButton.setText(ResourceUtils.getString(context, R.string.resend_btn));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setClickable(true);
        // 恢复文本框可编辑性
        phoneInput.setEnabled(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.setFocusable(true);
    }

    /**
     * Returns true only when the field is non-empty, has a valid format for the selected region
     * and differs from the user's current phone. For "86" the bare number is compared; for other
     * regions a prefixed form is compared.
     */
    private boolean checkPhoneInput() {
        if (!GardeRexUtils.isEmpty(phoneInput, ResourceUtils.getString(this.context, R.string.modify_phonenumber_tips))) {
            if ("86".equals(countryLayout.getCountryCode())) {
                if (GardeRexUtils.isMobileNumber(phoneInput)) {
                    return !checkPhoneNotSelf(phoneInput, phoneInput.getText().toString().trim());
                } else {
                    return false;
                }
            } else {
                // For example, code "44" and input "7700" give "00447700", which checkPhoneNotSelf
                // compares with the user's stored phone.
                String countryPhone = "00" + countryLayout.getCountryCode() + phoneInput.getText().toString().trim();
                if (GardeRexUtils.isCountryMobileNumber(phoneInput)) {
                    return !checkPhoneNotSelf(phoneInput, countryPhone);
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Only checks that a code was typed; whether the code is correct is decided by the server when
     * it is submitted.
     */
    private boolean checkCodeInput() {

        return !GardeRexUtils.isEmpty(codeInput, ResourceUtils.getString(this.context, R.string.input_binding_code));
    }

    /**
     * 禁止获取短信验证码按钮，并倒计时
     */
    @SuppressLint("SetTextI18n")
    private void disableGetCodeButton() {
        // The initial "60" matches the 60-tick CountDownHandler started after a successful send.
        // The phone field is locked so the number cannot be edited while the code is pending.
        getCodeButton.setFocusable(false);
        getCodeButton.setTextColor(Color.parseColor("#a4a4a4"));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setText(60 + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
        getCodeButton.setClickable(false);
        // 禁止文本框编辑
        phoneInput.setEnabled(false);
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);
    }


    /**
     * Runs on an EventBus async thread and blocks until the server replies or the default timeout
     * passes. The request IQ carries no code or reqId and a true flag, while submitSecurityPhone
     * sends both values with false.
     */
    private String requestSmsCode() {
        wholePhone = GardeRexUtils.getWholePhone(countryCode, phoneInput.getText().toString().trim());
        SecurityPhoneIQ securityPhoneIQ = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), wholePhone, null, null, true);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (conn == null) {
            Log.w("BindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending so a fast reply cannot be missed, and it is
        // cancelled on every exit path below.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(securityPhoneIQ.getStanzaId()));
        try {
            conn.sendStanza(securityPhoneIQ);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("BindIngPhoneActivity", "encounter excp(fail) when  get sms code");
            collector.cancel();
            // A send failure returns a localized network message, which the main-thread subscriber
            // shows as a toast.
            return ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.net_err_op_failed);
        }
        Stanza packet = null;
        SecurityPhoneIQ result = null;
        try {
            // nextResult returns null on timeout; that null is caught by the result == null check
            // further down.
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            result = (SecurityPhoneIQ) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            // A ClassCastException means a reply arrived that was not a SecurityPhoneIQ, so it is
            // read as an error IQ. The child XML is parsed as JSON and its "description" is
            // returned; if either parse fails, null is returned and the generic failure toast
            // appears.
            if (e instanceof ClassCastException) {
                IQ errorIQ = (IQ) packet;
                String errorText;
                String info = null;
                try {
                    errorText = ErrorTextParser.parseErrorText(errorIQ.getChildElementXML().toString());
                    Log.w("BindIngPhoneActivity", "get sms code error text:" + errorText);

                } catch (Exception e2) {
                    e2.printStackTrace();
                    errorText = null;

                    return null;
                }
                try {
                    info = JSON.parseObject(errorText).getString("description");
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                return info;
            } else {
                Log.w("BindIngPhoneActivity", "encounter excp(fail) when get sms code result");
                return null;
            }

        }
        // Reached on timeout, because casting a null packet succeeds and leaves result null.
        if (result == null) {
            Log.w("BindIngPhoneActivity", "response is null when  get sms code");

            return null;
        }
        if (!result.isSuccess()) {
            return null;
        } else {
            // Keeps the server's SecurityPhone so that its reqId can be sent together with the
            // code on submit.
            securityPhone = result.getSecurityPhone();
            return "success";
        }

    }


    @SuppressLint("SetTextI18n")
    private boolean checkPhoneNotSelf(TextView inputTextView, String inputTel) {
        // Returns true, after showing a toast, when the number equals the user's current phone;
        // callers negate the result, so binding the same number is refused.
        if (inputTel.equals(UserManager.getInstance().getUserMe().getPhone())) {
            this.getIBaseActivity().showToast(ResourceUtils.getString(ContextBroadcaster.get(), R.string.phone_number_not_me));
            return true;
        }
        return false;
    }


    private void onBackClick(View v) {
        finish();
    }

    private void onCountryClick(View v) {
        GardeRexUtils.startSelectCountry(this);
    }

    /**
     * Called from the worker thread, so the reset is routed through myHandler instead of touching
     * views directly.
     */
    private void onCountdownEnd() {
        myHandler.sendMessage(myHandler.obtainMessage(2));
    }

    /**
     * Forwards the remaining seconds as arg1 of message 1; for example, tick 59 becomes
     * obtainMessage(1, 59, 0).
     */
    private void onCountdownTick(int tick) {
        myHandler.sendMessage(myHandler.obtainMessage(1, tick, 0));
    }


    /**
     * Picks the colors from AKeyManager.isSecurity(); it runs on every resume and whenever the
     * title-refresh broadcast arrives.
     */
    private void refreshTitleColor() {
        View bar = findViewById(R.id.main_head_binding_phone);
        //标题头部的背景部分
        if (AKeyManager.isSecurity()) {
            bar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            bar.setBackgroundColor(this.getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * 提交修改后的密保手机
     *
     * @return 提交结果
     */
    private String submitSecurityPhone(String smscode, String reqid) {
        // Uses wholePhone from the last code request rather than the current field text; the
        // submit button checks beforehand that the two still match.
        SecurityPhoneIQ securityPhoneIQ = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), wholePhone, smscode, reqid, false);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (conn == null) {
            Log.w("BindIngPhoneActivity", "connection is null set security phone failed");
            return null;
        }
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(securityPhoneIQ.getStanzaId()));
        try {
            conn.sendStanza(securityPhoneIQ);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("BindIngPhoneActivity", "encounter excp(fail) when  set security phone");
            collector.cancel();
            return ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.net_err_op_failed);
        }
        Stanza packet = null;
        SecurityPhoneIQ result = null;

        try {
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // A timeout here returns null explicitly instead of falling through to the cast.
            if (packet == null) {
                Log.w("BindIngPhoneActivity", "packet is null");
                collector.cancel();
                return null;
            }
            result = (SecurityPhoneIQ) packet;
            collector.cancel();
        } catch (Exception e) {
            String errorText = null;
            collector.cancel();
            e.printStackTrace();
            // Any failure other than a wrong reply type ends with null, which shows the generic
            // failure toast.
            if (!(e instanceof ClassCastException)) {
                Log.w("BindIngPhoneActivity", "encounter excp(fail) when set security phone result");
                return null;
            }
            IQ errorIQ = (IQ) packet;
            // For an error-type reply, the JSON "description" is returned when it parses.
            // Otherwise control falls through to the XMPP error condition text.
            if (errorIQ.getType() == IQ.Type.error) {
                try {
                    errorText = ErrorTextParser.parseErrorText(errorIQ.getChildElementXML().toString());

                } catch (Exception e2) {
                    e2.printStackTrace();
                    errorText = null;
                }
                Log.w("BindIngPhoneActivity", "set security phone error text:" + errorText);
                String info = null;
                try {
                    info = JSON.parseObject(errorText).getString("description");
                    return info;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Non-error replies of the wrong type also land here; the result is null when the IQ
            // carries no error element.
            errorText = errorIQ.getError() != null ? errorIQ.getError().getConditionText() : null;
            Log.w("BindIngPhoneActivity", "set security phone error text:" + errorText);
            return errorText;
        }
        if (!result.isSuccess()) {
            return null;
        } else {
            /**
             * 设置密保手机号码成功后，在本地保存密保手机号码
             * 上传同步信息
             */
            BiometricSettings.getInstance().setSecurityPhone(securityPhone.getmPhoneNum());
            // Once the new phone is saved locally, the server's version code is recorded under
            // "my_private_info" for synchronization.
            SyncManager.getSingleton().updateSyncInfo("my_private_info"
                    , result.getVersionCode());
            return "success";
        }

    }

    /**
     * 隐藏输入法键盘
     */
    private void hideKeyboard(IBinder token) {
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void init() {
        // The worker must exist before a successful send adds the countdown handler to it.
        smsWorker = new BackgroundWorker();
        smsWorker.initilize("sms send worker for bind phone");
        titleView = (TextView) findViewById(R.id.tv_title_back);
        titleView.setOnClickListener(this::onBackClick);
        phoneInput = (EditText) findViewById(R.id.binding_phone_input_txt);
        codeInput = (EditText) findViewById(R.id.binding_get_code_txt);
        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        // The default display name comes from the config, or else from the first entry of
        // AKApplication.getCountryDate for the code, and is shown as, for example, "Name(+86)".
        countryCode = AppConfigManager.getInstance().getCountryCode();
        if (countryCode != null) {
            String countryName = !TextUtils.isEmpty(AppConfigManager.getInstance().getCountryName())
                    ? AppConfigManager.getInstance().getCountryName()
                    : AKApplication.getCountryDate(countryCode).get(0);

            countryLayout.setmCountryCurrentText(countryName + "(+" + countryCode + ")");
        }
        countryLayout.setOnClickListener(this::onCountryClick);
        getCodeButton = (Button) findViewById(R.id.get_bind_phone_btn);
        setButton = (Button) findViewById(R.id.set_btn);
        // Submit stays disabled until onEventMainThread(SmsSendResultEvent) sees "success".
        setButton.setEnabled(false);
        setButton.setBackgroundResource(R.drawable.green_button_frame_can_not_presse);


        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so that validation toasts are not covered.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    hideKeyboard(focusView.getWindowToken());
                }
                if (!checkPhoneInput()) {
                    return;
                }


                //弹出加载进度条
                progressDialog = new ProgressDialog(context);
                String waitString = ResourceUtils.getString(context, R.string.get_smscode_for_securityPhone);
                progressDialog.setTitle(waitString + "");
                // The dialog cannot be cancelled and is dismissed only by the SmsSendResultEvent
                // subscriber.
                progressDialog.setCancelable(false);
                if (context instanceof Activity) {
                    AutoSizeUtils.cancelAutoSize((Activity) context);
                }
                progressDialog.show();

                // Hands the network work to the async subscriber so the main thread is not
                // blocked.
                EventBus.getDefault().post(new SmsRequestEvent());
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    hideKeyboard(focusView.getWindowToken());
                }
                // Despite its name, this holds the code the user typed.
                String smsFromServer = codeInput.getText().toString().trim();

                Log.d("BindIngPhoneActivity", "start verification Code task");
                // Rebuilt from the currently selected country and input; it must equal wholePhone
                // so that the code is submitted for the number it was sent to.
                String checkPhone= GardeRexUtils.getWholePhone(countryLayout.getCountryCode(),
                        phoneInput.getText().toString().trim());
                Log.d("BindIngPhoneActivity", "checkPhone :" + checkPhoneInput()
                        + "checksmscode:" + checkCodeInput() + "reqId :" + securityPhone.getReqId());

                // Null here means no code request has run yet.
                if (wholePhone == null) {
                    Log.d("BindIngPhoneActivity", "phone num is null");
                    return;
                }
                if(wholePhone.equals(checkPhone)) {
                    Log.d("BindIngPhoneActivity", "phone num douable check is OK");
                    // A null reqId means no code request has succeeded, because reqId is only set
                    // from a successful reply.
                    if (!checkPhoneInput() || !checkCodeInput() || securityPhone.getReqId() == null) {
                        return;
                    }
                    //弹出加载进度条
                    progressDialog = new ProgressDialog(context);
                    String waitString = ResourceUtils.getString(context, R.string.set_securityPhone_by_smsCode);
                    progressDialog.setTitle(waitString + "");
                    progressDialog.setCancelable(false);
                    if (context instanceof Activity) {
                        AutoSizeUtils.cancelAutoSize((Activity) context);
                    }
                    progressDialog.show();

                    // The reqId is read now, on the main thread, and passed inside the event.
                    EventBus.getDefault().post(new SecuritySubmitEvent(smsFromServer, securityPhone.getReqId()));
                }else{
                    getIBaseActivity().showToast(R.string.phone_num_not_same);
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data for request code 25 updates countryCode and the label; other
        // results leave the current country unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            String countryName = data.getStringExtra("countryName");
            countryCode = data.getStringExtra("countryNumber");
            countryLayout.setmCountryCurrentText(ResourceUtils.getString(context, R.string.country_code_format, countryName, countryCode));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        // Registration is required for all five @Subscribe methods; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        init();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the worker that was created in init.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ASYNC runs on EventBus's background pool, which allows requestSmsCode to block; the result
     * is posted back for the main-thread subscriber.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SmsRequestEvent event) {
        String result = requestSmsCode();
        if (result == null) {
            Log.d("BindIngPhoneActivity", "get failed ...");
        } else if (result.equals("success")) {
            Log.d("BindIngPhoneActivity", "success , reqId :" + securityPhone.getReqId());

        } else {
            Log.d("BindIngPhoneActivity", "error happen :" + result);
        }
        EventBus.getDefault().post(new SmsSendResultEvent(result));
    }

    /**
     * Runs the blocking submit off the main thread and always posts a result, so the progress
     * dialog gets dismissed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SecuritySubmitEvent event) {
        String result = submitSecurityPhone(event.getSmsCode(), event.getReqId());
        if (result == null) {
            Log.d("BindIngPhoneActivity", "set failed ...");
        } else if (result.equals("success")) {
            Log.d("BindIngPhoneActivity", "set security phone success");
        } else {
            Log.d("BindIngPhoneActivity", "error happen :" + result);
        }
        EventBus.getDefault().post(new SecuritySubmitResultEvent(result));
    }

    /**
     * On "success" the activity returns RESULT_OK with wholePhone under the "SecurityPhone" extra
     * and finishes; null shows a failure toast, and any other text is shown as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecuritySubmitResultEvent event) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (event.getResult() == null) {
            this.getIBaseActivity().showToast(R.string.set_security_phone_failed);
        } else if ("success".equals(event.getResult())) {
            this.getIBaseActivity().showToast(R.string.set_security_phone_success);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SecurityPhone", wholePhone);
            this.setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            this.getIBaseActivity().showToast(event.getResult());
        }
    }

    /**
     * On "success" this locks the phone field, enables submit and starts the countdown; null and
     * message results only show toasts and leave the get-code button usable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SmsSendResultEvent event) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (event.getResult() == null) {
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
        } else if ("success".equals(event.getResult())) {
            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            disableGetCodeButton();
            setButton.setEnabled(true);
            setButton.setBackgroundResource(R.drawable.btn_positive_selector);
            // Sixty ticks, matching the initial label set in disableGetCodeButton; each tick and
            // the end are relayed through myHandler.
            CountDownHandler countDownHandler = new CountDownHandler(60, new CountDownListener() {

                @Override
                public void onTick(int tick) {
                    onCountdownTick(tick);
                }

                @Override
                public void onEnd() {
                    // 完成倒计时，归位
                    onCountdownEnd();
                }

                @Override
                public void onCancel() {

                }
            });
            // The worker runs the countdown handler, whose callbacks arrive on the worker's
            // thread.
            smsWorker.addHandler(countDownHandler);
        } else {
            getIBaseActivity().showToast(event.getResult());
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Balances the registration in onResume, so the receiver is only active while the activity
        // is in the foreground.
        unregisterReceiver(mSendSmsReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        // The title colors are refreshed directly as well, since broadcasts sent while the
        // activity was paused were not received.
        GardeRexUtils.registerNewReceiver(BindIngPhoneActivity.this, mSendSmsReceiver, filter);
        refreshTitleColor();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoUpdateEvent event) {
        /**
         * 监听该事件，表明已经绑定成功，关闭该界面
         */
        User myInfo=UserManager.getInstance().getUserMe();
        // A non-blank security phone on the current user means binding has already completed, so
        // the screen closes.
        if(myInfo!=null&&myInfo.getSecurityPhone()!=null
                &&!myInfo.getSecurityPhone().trim().isEmpty()) {
            finish();
        }
    }
}
