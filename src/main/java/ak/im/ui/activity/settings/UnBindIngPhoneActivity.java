/*
 * Unbinds the user's security phone in two XMPP round trips: one requests an SMS code, the other
 * submits the code with a request id. Button clicks post EventBus events, and ASYNC subscribers
 * handle them off the UI thread by sending a SecurityPhoneIQ and waiting for the reply. Each
 * handler reduces the reply to "success", a server message or null, then posts it wrapped in
 * SmsSendResult or SetPhoneResult to a MAIN subscriber that shows a toast. reqId is shared state:
 * it starts from the intent, is replaced by a successful code request, and is read when unbinding.
 * A 30-second countdown on smsWorker locks the resend button and updates it through
 * countdownHandler.
 */
package ak.im.ui.activity.settings;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.AutoSizeUtils;
import app.im.BroadcastActions;
import ak.smack.SecurityPhoneIQ;
import ak.smack.ErrorTextParser;
import garderex.worker.BackgroundWorker;

import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

import countdown.CountDownHandler;
import countdown.CountDownListener;

/**
 * 注销安全手机
 * 获得验证码的动作在这里执行，用户发送过来的也应该是注销操作
 */
public class UnBindIngPhoneActivity extends SwipeBackActivity {
    private Button resendButton = null;
    private Button unbindButton = null;
    private TextView bindInfoText = null;
    private EditText codeInput = null;
    private ProgressDialog progressDialog = null;
    /**
     * Runs the CountDownHandler instances; created in init and destroyed in onDestroy.
     */
    private BackgroundWorker smsWorker;
    /**
     * Read by the unbind click on the UI thread and rewritten by requestSmsCode on an async
     * EventBus thread.
     */
    private String reqId;
    private TextView titleBackView;

    /**
     * Message 1 is a tick carrying the remaining seconds in arg1, and message 2 ends the
     * countdown; the Handler is created with the activity, so handleMessage may touch the button.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // E.g. arg1 = 12 shows "12" followed by the localized "seconds to resend" suffix.
                resendButton.setText(msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again));
            }
            if (msg.what == 2) {
                resetResendButton();
            }
        }
    };

    /**
     * Puts the resend button back into its active look and makes it clickable again once the
     * countdown ends.
     */
    private void resetResendButton() {
        resendButton.setTextColor(Color.WHITE);
        resendButton.setText(ResourceUtils.getString(context, R.string.resend_btn));
        resendButton.setBackgroundResource(R.drawable.btn_positive_selector);
        resendButton.setClickable(true);
    }

    /**
     * True when the code field is not empty; the prompt string goes to GardeRexUtils.isEmpty along
     * with the field.
     */
    private boolean isCodeEntered() {
        return !GardeRexUtils.isEmpty(codeInput, ResourceUtils.getString(context, R.string.input_binding_code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unbinding_phonenumber_layout);
        EventBus.getDefault().register(this);
        init();
    }

    /**
     * Shows the locked look with a fixed "30" that matches the 30-second CountDownHandler; later
     * ticks overwrite that text.
     */
    private void startResendCountdown() {
        resendButton.setFocusable(false);
        resendButton.setTextColor(Color.parseColor("#808080"));
        resendButton.setBackgroundResource(R.drawable.btn_positive_pressed);
        resendButton.setText("30" + ResourceUtils.getString(context, R.string.x_seconds_send_again));
        resendButton.setClickable(false);
    }

    /**
     * Sends the code request, which carries no code and no reqId and passes true as the last flag.
     * It returns "success", a server description, the network error text when sending fails, or
     * null for any other failure.
     */
    private String requestSmsCode() {
        SecurityPhoneIQ smsCodeIQ = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), null, null, true);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaCollector collector;
        if (conn == null) {
            Log.w("UnBindIngPhoneActivity", "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending so that a fast reply with this stanza id is not
        // missed; every exit path below cancels it.
        collector = conn.createStanzaCollector(new StanzaIdFilter(smsCodeIQ.getStanzaId()));
        try {
            conn.sendStanza(smsCodeIQ);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  get sms code");
            collector.cancel();
            return ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.net_err_op_failed);
        }

        IQ result = null;
        try {
            // Waits up to the default Smack reply timeout; on timeout nextResult gives null, the
            // cast of null succeeds, and the null check below handles it.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            smsCodeIQ = (SecurityPhoneIQ) result;
            collector.cancel();
        } catch (Exception ex) {
            collector.cancel();
            ex.printStackTrace();
            // A reply that is not a SecurityPhoneIQ lands here, with result already set. For
            // internal_server_error the condition text is parsed as JSON and its "description" is
            // returned, jid_malformed returns the error's descriptive text, and any other
            // condition returns null.
            if (ex instanceof ClassCastException) {
                IQ res = result;
                if (result.getError() == null)
                    return null;
                if (result.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errText = res.getError().getConditionText();
                    Log.w("UnBindIngPhoneActivity", "get sms code error text:" + errText);
                    try {
                        JSONObject obj1 = JSON.parseObject(errText);
                        return obj1.getString("description");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (result.getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    return result.getError().getDescriptiveText();
                } else
                    return null;

            } else {
                Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when get sms code result");
                return null;
            }
        }
        //验证信息
        if (smsCodeIQ == null) {
            Log.w("UnBindIngPhoneActivity", "response is null when  get sms code");
            return null;
        }

        if (smsCodeIQ.isSuccess()) {
            // Replaces the reqId from the intent; setSecurityPhone needs it together with the
            // code.
            reqId = smsCodeIQ.getResult_reqId();
            return "success";
        }

        return null;
    }

    /**
     * Countdown callbacks go through countdownHandler so that the button is changed on the
     * handler's thread rather than the caller's.
     */
    private void onCountdownEnd() {
        countdownHandler.sendMessage(countdownHandler.obtainMessage(2));
    }

    private void onCountdownTick(int remainSeconds) {
        countdownHandler.sendMessage(countdownHandler.obtainMessage(1, remainSeconds, 0));
    }

    /**
     * 更新页面布局样式
     */
    private void updateTitleStyle() {
        View mainHead = findViewById(R.id.main_head_unbinding_phone);

        // Unlike SystemSettingActivity, security mode here is read by comparing the sec-mode
        // string with "running_switch_on".
        if (!"running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }
    }

    /**
     * Does nothing when there is no window token, e.g. when no view has focus.
     */
    private void hideKeyboard(IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Same send-and-wait pattern as requestSmsCode, but carrying the code and reqId with the flag
     * false. A non-SecurityPhoneIQ reply is read by running its child element XML through
     * ErrorTextParser and then returning the JSON "description".
     */
    private String setSecurityPhone(String smsCode, String reqId) {
        SecurityPhoneIQ securityIQ = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), smsCode, reqId, false);
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaCollector collector;
        if (conn == null) {
            Log.w("UnBindIngPhoneActivity", "connection is null set security phone failed");
            return null;
        }
        collector = conn.createStanzaCollector(new StanzaIdFilter(securityIQ.getStanzaId()));
        try {
            conn.sendStanza(securityIQ);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  set security phone");
            collector.cancel();
            return ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.net_err_op_failed);
        }

        IQ result = null;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            securityIQ = (SecurityPhoneIQ) result;
            collector.cancel();
        } catch (Exception ex) {
            collector.cancel();
            ex.printStackTrace();
            if (ex instanceof ClassCastException) {
                IQ res = result;

                try {
                    String errText = ErrorTextParser.parseErrorText(res.getChildElementXML().toString());
                    JSONObject obj1 = JSON.parseObject(errText);
                    return obj1.getString("description");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            } else {
                Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when set security phone result");

                return null;
            }
        }
        //验证信息
        if (securityIQ == null) {
            Log.w("UnBindIngPhoneActivity", "response is null when  set security phone");
            return null;
        }

        // Any parsed reply that does not report success gives null, which the UI shows as a
        // generic unbind failure.
        if (securityIQ.isSuccess())
            return "success";

        return null;
    }

    /**
     * Carries requestSmsCode's string from the async handler to the main-thread subscriber.
     */
    public class SmsSendResult {
        private String result;

        public SmsSendResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }

    }

    /**
     * Carries setSecurityPhone's string from the async handler to the main-thread subscriber.
     */
    public class SetPhoneResult {
        private String result;

        public SetPhoneResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }

    }

    /**
     * 注销安全手机号码
     */
    public class SetPhoneRequest {
        /**
         * Captures the code and reqId at click time, so a later change to reqId does not affect a
         * request already posted.
         */
        String smsCode;
        private String reqId;

        public SetPhoneRequest(String code, String requestId) {
            smsCode = code;
            reqId = requestId;
        }

        public String getReqId() {
            return reqId;
        }


        public String getSmsCode() {
            return smsCode;
        }
    }

    /**
     * Empty marker event that triggers requestSmsCode on an async thread.
     */
    public class GetSmsCodeEvent {
    }

    /**
     * Recolors the title bar whenever the security mode broadcast arrives while the screen is
     * resumed.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_SEC_MODE_CHANGED.equals(action)) {
                updateTitleStyle();
            }
        }

    };

    private void init() {
        // Without this extra reqId is null, and the unbind button does nothing until a resend
        // succeeds.
        reqId = getIntent().getStringExtra("unbind_getsms_reqId");
        smsWorker = new BackgroundWorker();
        smsWorker.initilize("sms send worker for bind phone");
        titleBackView = (TextView) findViewById(R.id.title_back_btn_for_unbinding_phone);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeInput = (EditText) findViewById(R.id.unbinding_phone_input_txt);
        bindInfoText = (TextView) findViewById(R.id.unbind_text);
        bindInfoText.setText(ResourceUtils.getString(context, R.string.sms_verification_code_had_send_to_security_phone) + ":" + UserManager.getInstance().getUserMe().getSecurityPhone());

        resendButton = (Button) findViewById(R.id.resent_smsCode_btn);
        // Hides the keyboard, shows a progress dialog that cannot be cancelled, posts the code
        // request, and restarts the 30-second lock with a new handler on the same worker.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    hideKeyboard(focusedView.getWindowToken());
                }
                progressDialog = new ProgressDialog(context);
                progressDialog = new ProgressDialog(context);
                String tmp = ResourceUtils.getString(context, R.string.get_smscode_for_securityPhone);
                progressDialog.setTitle("" + tmp);
                progressDialog.setCancelable(false);
                if (context instanceof Activity)
                    AutoSizeUtils.cancelAutoSize((Activity) context);
                progressDialog.show();
                EventBus.getDefault().post(new GetSmsCodeEvent());
                startResendCountdown();
                CountDownHandler resendCountDownHandler = new CountDownHandler(30, new CountDownListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onEnd() {
                        onCountdownEnd();
                    }

                    @Override
                    public void onTick(int i) {
                        onCountdownTick(i);
                    }
                });
                smsWorker.addHandler(resendCountDownHandler);

            }
        });
        // The lock starts on entry, because the text set above tells the user a code has already
        // been sent.
        startResendCountdown();
        CountDownHandler resendCountDownHandler = new CountDownHandler(30, new CountDownListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onEnd() {
                onCountdownEnd();
            }

            @Override
            public void onTick(int i) {
                onCountdownTick(i);
            }
        });
        smsWorker.addHandler(resendCountDownHandler);

        unbindButton = (Button) findViewById(R.id.unbind_btn);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    hideKeyboard(focusedView.getWindowToken());
                }
                // Surrounding spaces are trimmed before the code is sent.
                String code = codeInput.getText().toString().trim();
                Log.d("UnBindIngPhoneActivity", "start verification Code task");
                // Both an entered code and a known reqId are required; otherwise no dialog is
                // shown and no request is posted.
                if (isCodeEntered() && reqId != null) {
                    progressDialog = new ProgressDialog(context);
                    String tmp = ResourceUtils.getString(context, R.string.unbind_security_phone);
                    progressDialog.setTitle("" + tmp);
                    progressDialog.setCancelable(false);
                    if (context instanceof Activity)
                        AutoSizeUtils.cancelAutoSize((Activity) context);
                    progressDialog.show();
                    EventBus.getDefault().post(new SetPhoneRequest(code, reqId));
                    return;
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker is torn down and the EventBus subscription dropped only after the superclass
        // has handled destruction.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GetSmsCodeEvent event) {
        String result = requestSmsCode();
        if (result == null) {
            Log.d("UnBindIngPhoneActivity", "get failed ...");
        } else if (result.equals("success")) {
            Log.d("UnBindIngPhoneActivity", "success , reqId :" + reqId);
        } else {
            Log.d("UnBindIngPhoneActivity", "error happen :" + result);
        }
        EventBus.getDefault().post(new SmsSendResult(result));

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SmsSendResult result) {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (result.getResult() == null)
            Toast.makeText(context,
                    ResourceUtils.getString(context, R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
        else if ("success".equals(result.getResult()))
            Toast.makeText(context,
                    ResourceUtils.getString(context, R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, result.getResult(), Toast.LENGTH_SHORT).show();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetPhoneResult result) {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (result.getResult() == null)
            Toast.makeText(context,
                    ResourceUtils.getString(context, R.string.set_unbind_security_phone_failed), Toast.LENGTH_SHORT).show();
        else if ("success".equals(result.getResult())) {
            Toast.makeText(context,
                    ResourceUtils.getString(context, R.string.set_unbind_security_phone_success), Toast.LENGTH_SHORT).show();
            User userMe = UserManager.getInstance().getUserMe();
            userMe.setSecurityPhone("");
            UserManager.getInstance().setUserMe(userMe);
            BiometricSettings.Companion.getInstance().setSecurityPhone("");
            finish();
        } else
            Toast.makeText(context, result.getResult(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only live while the screen
        // is in the foreground.
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_SEC_MODE_CHANGED);

        // Registered on every resume, and the title is refreshed right away in case the mode
        // changed while paused.
        GardeRexUtils.registerNewReceiver(this, statusReceiver, filter);
        updateTitleStyle();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SetPhoneRequest event) {
        // The code and reqId come from the event rather than the fields, so the values sent are
        // the ones captured at click time.
        String result = setSecurityPhone(event.getSmsCode(), event.getReqId());
        if (result == null) {
            Log.d("UnBindIngPhoneActivity", "set failed ...");
        } else if (result.equals("success")) {
            Log.d("UnBindIngPhoneActivity", "set security phone success");
        } else {
            Log.d("UnBindIngPhoneActivity", "error happen :" + result);
        }
        EventBus.getDefault().post(new SetPhoneResult(result));
    }
}
