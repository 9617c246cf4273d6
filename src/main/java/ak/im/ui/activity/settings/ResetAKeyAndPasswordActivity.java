/*
 * Screen where a user requests a verification code from the server over XMPP, enters it together
 * with a second code, and then resets either the AKey passcode or the bound ABKey. Button clicks
 * and dialogs run on the main thread. Two worker threads send SecurityOperation stanzas:
 * NotifyServerThread requests the code and InspectionThread checks the entered codes. Both report
 * back only through integer messages to the shared handler, which updates the UI and starts the
 * chosen reset. The reqId received when the code is sent must be stored before verification,
 * because InspectionThread sends it back with the codes.
 */
package ak.im.ui.activity.settings;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import app.im.R;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.SecurityOperation;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.CountryRelativeLayout;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;
import ak.view.AKeyDialog;
import garderex.worker.BackgroundWorker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import app.event.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.annotations.NonNull;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

import rx.RxObserver;

import app.task.ForcedUnbindTask;

import callback.UnbindResultListener;
import countdown.CountDownHandler;
import countdown.CountDownListener;

import app.resources.Md5Utils;

public class ResetAKeyAndPasswordActivity extends SwipeBackActivity {

    private TextView titleBackView;
    private EditText encryptedPhoneInput;
    private EditText regPhoneInput;
    private Button sendCodeButton;
    private Button resetAKeyButton;
    private Button resetPasswordButton;

    /**
     * Background worker that hosts the resend countdown; it is created in init() and destroyed in
     * onDestroy(), so countdowns only run while the activity exists.
     */
    private BackgroundWorker worker;

    private CountryRelativeLayout countryLayout;

    /**
     * Request id returned by the server when a code is sent; it is written by NotifyServerThread,
     * copied into each InspectionThread, and reset to empty after a successful verification, so
     * each code can be used for only one reset.
     */
    private String reqId = "";

    /**
     * Re-applies the secure or insecure title colours when ACTION_REFRESH_TITLE arrives; it is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_REFRESH_TITLE.equals(action))
                refreshTitle();
            else
                Log.i("ResetAKeyAndPasswordActivity", "other broadcast action is " + action);
        }
    };

    /**
     * Created while the activity is being constructed, so it is bound to the main looper; both
     * worker threads and the countdown post here so that every UI change runs on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Network failure during verification: shows a toast and re-enables the reset
                // buttons that were disabled before verifyCode.
                case 116:
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.verification_code_no_network));
                    refreshResetButtons();
                    break;

                // Verification succeeded; msg.obj holds the boxed type given to InspectionThread:
                // 1 resets the AKey passcode, 2 force-unbinds the ABKey.
                case 117:
                    int type = (int) msg.obj;
                    if (1 == type) {
                        resetAKeyPasscode();
                    } else if (2 == type) {
                        unbindWithoutNetwork();
                    }
                    refreshResetButtons();
                    break;

                // Verification was rejected; a null obj means the server gave no parsed
                // description, so the generic message is shown instead.
                case 118: {
                    String errMsg = (String) msg.obj;
                    if (errMsg == null) {
                        errMsg = ResourceUtils.getString(context, R.string.verification_code_no_ok);
                    }
                    getIBaseActivity().showToast(errMsg);
                    refreshResetButtons();
                    break;
                }

                // Code was sent and the reqId is stored: starts the 60-second resend countdown and
                // reveals the reset buttons.
                case 119:
                    startCountdown();
                    showResetButtons();
                    break;

                // Sending the code failed. There is no break, so after the toast control falls
                // through into 121, which restores the button label and makes the send button
                // clickable again.
                case 120: {
                    String errMsg = (String) msg.obj;
                    if (errMsg == null) {
                        errMsg = ResourceUtils.getString(context, R.string.send_verification_code_error_default);
                    }
                    getIBaseActivity().showToast(errMsg);
                }

                // Also reached when the countdown ends, so the user may request a new code.
                case 121:
                    sendCodeButton.setText(ResourceUtils.getString(sendCodeButton.getContext(), R.string.send_verification_code));
                    enableSendCode();
                    break;

                // Countdown tick; obj is the remaining seconds, so a tick of 42 shows "42"
                // followed by the x_seconds_send_again text.
                case 122:
                    sendCodeButton.setText(msg.obj + getResources().getString(R.string.x_seconds_send_again));
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Guard used only for the passcode reset (type 1): it shows a short toast and refuses when no
     * AKey is currently working.
     */
    private boolean checkAKeyWorking() {
        if (!AKeyManager.getInstance().isWorking()) {
            Toast.makeText(this, ResourceUtils.getString(context, R.string.reset_akey_password_err),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Both code fields must hold something other than whitespace; the registration field is
     * checked first, so at most one toast appears even when both are blank.
     */
    private boolean checkInputs() {

        if (!checkCodeNotEmpty(regPhoneInput.getText().toString())) {
            return false;
        }

        if (!checkCodeNotEmpty(encryptedPhoneInput.getText().toString())) {
            return false;
        }

        return true;
    }

    /**
     * Trims before testing, so an input such as "   " counts as empty.
     */
    private boolean checkCodeNotEmpty(String code) {
        if (code.trim().isEmpty()) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.verification_code_err_1));
            return false;
        }
        return true;
    }

    private void bindClickListeners() {

        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The send button is disabled before the request starts so that repeated taps cannot start
        // several NotifyServerThreads; it becomes clickable again only through message 120 or 121.
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableSendCode();
                notifyServer();
            }
        });

        resetAKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetAKeyClicked();
            }
        });

        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPasswordClicked();
            }
        });

        countryLayout.setOnClickListener(v -> {
            selectCountry(v);
        });
    }

    private void notifyServer() {
        NotifyServerThread notifyServerThread = new NotifyServerThread();
        notifyServerThread.start();
    }

    /**
     * Reads both fields and the current reqId now, on the main thread, and hands them to a new
     * InspectionThread.
     */
    private void verifyCode(int type) {
        new InspectionThread(type, encryptedPhoneInput.getText().toString(),
                regPhoneInput.getText().toString(), reqId).start();
    }

    /**
     * Asks the server to send a verification code and waits for the SecurityOperation reply. It
     * ends by sending exactly one handler message: 119 on success, otherwise 120 with an optional
     * error text.
     */
    private class NotifyServerThread extends Thread {

        public NotifyServerThread() {
            super("notifyServer");
        }

        @Override
        public void run() {

            // Starts as the failure message, so every early return and every unmatched branch
            // reports a send error.
            Message msg = handler.obtainMessage(120); // notify send error by default
            SecurityOperation securityOperaiton = new SecurityOperation("bluetooth_shield_security_operation");
            XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            if (connection == null) {
                Log.w("ResetAKeyAndPasswordActivity", "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            // The collector is created before the stanza is sent, so a fast reply cannot arrive
            // unseen; each path below cancels it to release it from the connection.
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(securityOperaiton.getStanzaId()));
            try {
                connection.sendStanza(securityOperaiton);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when  reply");
                collector.cancel();
                handler.sendMessage(msg);
                return;
            }
            Stanza result = null;
            IQ response = null;
            try {
                // Waits up to Smack's default reply timeout; if nothing arrives in time, result
                // stays null and so does response.
                result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                response = (SecurityOperation) result;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                // A reply of another IQ type fails the cast to SecurityOperation; when that reply
                // carries an error, its text becomes the toast.
                if (e instanceof ClassCastException && ((IQ) result).getError() != null) {
                    // the reply is not a SecurityOperation, read its error instead
                    response = (IQ) result;
                    // For internal_server_error, the condition text is parsed as a
                    // SecurityOperation.Error JSON and its description is shown.
                    if (response.getError().getCondition() == XMPPError.Condition.internal_server_error) {

                        String errMesg = response.getError().getConditionText();
                        SecurityOperation.Error error = SecurityOperation.Error.parseJson(errMesg);
                        Log.w("ResetAKeyAndPasswordActivity", "set akeyid error text:" + errMesg);
                        msg = handler.obtainMessage(120, error.getDescription());
                    }
                    else {
                        // For other conditions, the descriptive text is read as JSON. Only a
                        // return_code of 100112 that comes with a description replaces the default
                        // message.
                        String errStr=response.getError().getDescriptiveText();
                        if(!TextUtils.isEmpty(errStr)){
                            JSONObject jsonObject= JSON.parseObject(errStr);
                            if(jsonObject.containsKey("description")&&jsonObject.containsKey("return_code")){
                                if(100112 ==jsonObject.getLong("return_code")){
                                    msg = handler.obtainMessage(120, jsonObject.getString("description"));
                                }
                            }
                        }

                    }
                }
                handler.sendMessage(msg);
                Log.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when reply result");
                return;
            }

            // A timed-out wait reaches this point with a null response and sends the default 120
            // message.
            if (response == null) {
                Log.e("ResetAKeyAndPasswordActivity", "response is null when  reply result");
            } else {
                securityOperaiton = (SecurityOperation) response;
                // Only a reqId accepted by checkReqid is stored and turns the message into 119;
                // otherwise the send error message stays.
                if (SecurityOperation.checkReqid(securityOperaiton.getReqId())) {
                    reqId = securityOperaiton.getReqId();
                    msg = handler.obtainMessage(119);
                } else {
                    Log.e("ResetAKeyAndPasswordActivity", "reqid error!");
                }

            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Makes both reset buttons visible, then sets whether each can be clicked from the current
     * binding state.
     */
    private void showResetButtons() {
        resetPasswordButton.setVisibility(View.VISIBLE);
        resetAKeyButton.setVisibility(View.VISIBLE);
        refreshResetButtons();
    }

    private void onResetAKeyClicked() {
        if (!checkInputs())
            return;
        showResetHintDialog(2);
    }

    /**
     * If the passcode switch is off, a confirmation dialog comes first and its yes leads to the
     * same type 1 hint dialog; if it is on, the hint dialog opens at once.
     */
    private void onResetPasswordClicked() {
        if (!checkInputs())
            return;
        if (!AKeyManager.getInstance().isPasscodeSwitchOn()) { // 没有开启密码
            showResetConfirmDialog();
        } else { //开启了密码
            showResetHintDialog(1);

        }
    }

    private void hideResetAKeyButton() {
        setResetButtonEnabled(resetAKeyButton, false);
    }

    private void hideResetPasswordButton() {
        setResetButtonEnabled(resetPasswordButton, false);
    }

    private void hideResetButtons() {
        hideResetPasswordButton();
        hideResetAKeyButton();
    }

    /**
     * The password button can be clicked only when an AKey is bound, and the AKey-reset button
     * only when an ABKey is bound; both checks run independently.
     */
    private void refreshResetButtons() {
        if (AKeyManager.getInstance().isBindAKey())
            setResetButtonEnabled(resetPasswordButton, true);
        else
            setResetButtonEnabled(resetPasswordButton, false);

        if (AKeyManager.getInstance().isBindABKey())
            setResetButtonEnabled(resetAKeyButton, true);
        else
            setResetButtonEnabled(resetAKeyButton, false);
    }

    private void disableSendCode() {
        setSendButtonEnabled(sendCodeButton, false);
    }

    private void enableSendCode() {
        setSendButtonEnabled(sendCodeButton, true);
    }

    /**
     * "Disabled" means not clickable and drawn with the pressed background; the view's enabled
     * flag is left unchanged.
     */
    private void setSendButtonEnabled(Button button, boolean enabled) {
        if (null == button) return;
        button.setClickable(enabled);
        if (!enabled) {
            button.setBackgroundResource(R.drawable.btn_positive_pressed);
        } else {
            button.setBackgroundResource(R.drawable.btn_positive_selector);
        }
    }

    /**
     * Same scheme as the send button but with the red frame drawables; the hide methods use it, so
     * "hidden" buttons stay visible but cannot be clicked.
     */
    private void setResetButtonEnabled(Button button, boolean enabled) {
        if (null == button) return;
        button.setClickable(enabled);
        if (!enabled) {
            button.setBackgroundResource(R.drawable.red_button_frame_pressed);
        } else {
            button.setBackgroundResource(R.drawable.red_button);
        }
    }

    /**
     * Not cancelable, so only yes or no closes it; yes passes on to the type 1 hint dialog.
     */
    private void showResetConfirmDialog() {
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.reset_operation_hint));
        //设置消息
        builder.setMessage(ResourceUtils.getString(context, R.string.no_akey_password_retset_hint));

        builder.setCancelable(false);

        //yes
        builder.setPositiveButton(ResourceUtils.getString(context.getResources(), R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showResetHintDialog(1);
            }
        });
        //no
        builder.setNegativeButton(ResourceUtils.getString(context, R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();//从AlertDialog的建造器里创建出dialog
        // Auto-size scaling is turned off just before the system AlertDialog is shown.
        AutoSizeUtils.cancelAutoSize(this);
        dialog.show();
    }

    /**
     * Type 1 shows the passcode-reset warning and type 2 the key-reset warning; any other type
     * would show an empty message.
     */
    private void showResetHintDialog(int type) {
        String message = "";
        switch (type) {
            case 1:
                message = ResourceUtils.getString(context, R.string.reset_akey_password_hint);
                break;
            case 2:
                message = ResourceUtils.getString(context, R.string.reset_akey_hint);
                break;
        }
        AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.reset_operation_hint));
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(ResourceUtils.getString(context.getResources(), R.string.yes), view -> {
            onResetDialogConfirmed(dialog, type, view);
        })
                .setNegativeButton(ResourceUtils.getString(context, R.string.no), view -> {
                    onDialogCancel(dialog, view);
                });
        dialog.show();

    }

    private void onResetDialogConfirmed(AKeyDialog dialog, int type, View view) {
        dialog.dismiss();
        // Only the passcode reset needs a working AKey; the type 2 unbind goes ahead without one,
        // and unbindWithoutNetwork then handles the missing connection.
        if (1 == type && !checkAKeyWorking())
            return;

        // Returns true when an ABKey is bound and the working key is an ABKey, whose input screen it
        // opens. Verification then happens only from onActivityResult, once that screen returns
        // RESULT_OK.
        if (startAbKeyInput(type)) { //启动蓝牙盾输入界面
            return;
        }
        // The buttons are disabled for the verification round trip; messages 116, 117 and 118
        // re-enable them through refreshResetButtons.
        hideResetButtons();
        verifyCode(type);
    }

    private static void onDialogCancel(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }


    /**
     * Maps type 1 to request code 83 and type 2 to 82, which onActivityResult maps back. A bound
     * and working key that is not an ABKey returns false, so the caller verifies at once without
     * the key input screen.
     */
    private boolean startAbKeyInput(int type) {
        //如果绑定了安全钥匙
        if (AKeyManager.getInstance().isBindABKey() && AKeyManager.getInstance().isWorking()) {
            int requestCode = -1;
            switch (type) {
                case 1:
                    requestCode = 83;
                    break;

                case 2:
                    requestCode = 82;
                    break;
            }
            AKey akey = AKeyManager.getInstance().getWorkingAKey();
            if (akey instanceof ABKey)
                ABKeyKeyInputActivity.startABKeyKeyInputActiviy(this, requestCode, (ABKey) akey);
            return akey instanceof ABKey;
        } else {
            return false;
        }
    }

    /**
     * Must run after setContentView, because initView looks up the views from that layout.
     */
    private void init() {
        initView();
        bindClickListeners();
        worker = new BackgroundWorker();
        worker.initilize("ResetAKeyAndPasswordActivity SMS Code Sender");
    }

    private void initView() {
        titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        encryptedPhoneInput = (EditText) this.findViewById(R.id.encrypted_phone_input_et);
        regPhoneInput = (EditText) this.findViewById(R.id.reg_phone_input_et);
        sendCodeButton = (Button) this.findViewById(R.id.send_verification_code);

        resetAKeyButton = (Button) findViewById(R.id.reset_akey_btn);
        resetPasswordButton = (Button) findViewById(R.id.reset_akey_password_btn);
        countryLayout = (CountryRelativeLayout) this.findViewById(R.id.country_relative_layout);
    }

    private void selectCountry(View v) {
        GardeRexUtils.startSelectCountry(this);
    }


    private void refreshTitle() {

        View head = findViewById(R.id.main_head);

        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }


    /**
     * Any result other than RESULT_OK is dropped, so backing out of the key input screen leaves
     * the reset buttons clickable and sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 82:
                if (resultCode == RESULT_OK) {
                    hideResetButtons();
                    verifyCode(2);
                }
                break;
            case 83:
                if (resultCode == RESULT_OK) {
                    hideResetButtons();
                    verifyCode(1);
                }
                break;

            // Result of the country picker; its countryName and countryNumber extras are shown as
            // "name(number)".
            case 25:
                if (data != null) {
                    String name = data.getStringExtra("countryName");
                    String number = data.getStringExtra("countryNumber");
                    countryLayout.setmCountryCurrentText(name + "(" + number + ")");
                }
                break;
        }

    }

    /**
     * Checks the two entered codes against the stored reqId on the server. It ends by sending one
     * handler message: 117 with the type on success, 116 for no network or no reply, otherwise
     * 118.
     */
    private class InspectionThread extends Thread {

        private int type;

        private String secCode;

        private String regCode;

        /**
         * A copy taken at construction, so a later change to the reqId field does not affect this
         * request.
         */
        private String reqIdValue;

        public InspectionThread(int type, String secCode, String regCode, String reqId) {
            super("InspectionThread");
            this.type = type;
            this.secCode = secCode;
            this.regCode = regCode;
            this.reqIdValue = reqId;
            Log.i("ResetAKeyAndPasswordActivity", "reqId " + reqId);
        }

        @Override
        public void run() {
            SecurityOperation request = null;
            SecurityOperation response = null;
            Stanza result = null;
            // The default is a verification failure with a null obj, which the handler turns into
            // the generic message.
            Message msg = handler.obtainMessage(118);
            request = new SecurityOperation(secCode, regCode, reqIdValue);

            XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            if (connection == null) {
                Log.w("ResetAKeyAndPasswordActivity", "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
            try {
                connection.sendStanza(request);
            } catch (Exception e) {
                e.printStackTrace();
                // The send exception is recognised as a lost connection only by its message text;
                // any other text keeps the 118 result.
                if (e.getMessage() != null && e.getMessage().contains("Not connected to server"))
                    msg = handler.obtainMessage(116);
                Log.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when  reply");
                collector.cancel();

                handler.sendMessage(msg);
                return;
            }

            try {
                // A timeout gives null here instead of an exception, which the null check below
                // reports as 116.
                result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                response = (SecurityOperation) result;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                // An error IQ fails the cast. Only its internal_server_error JSON description is
                // shown; any other error keeps the generic 118.
                if (e instanceof ClassCastException) {
                    // the reply is not a SecurityOperation, read its error instead
                    IQ iq = (IQ) result;
                    if (iq.getError() != null && iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {

                        String errMesg = iq.getError().getConditionText();
                        SecurityOperation.Error error = SecurityOperation.Error.parseJson(errMesg);
                        Log.w("ResetAKeyAndPasswordActivity", "set akeyid error text:" + errMesg);
                        msg = handler.obtainMessage(118, error.getDescription());
                    }
                }
                handler.sendMessage(msg);

                Log.e("ResetAKeyAndPasswordActivity", "encounter excp(fail) when reply result");
                return;
            }

            // No reply within the timeout is reported like a network failure, not as a wrong code.
            if (response == null) {
                msg = handler.obtainMessage(116);
                Log.e("ResetAKeyAndPasswordActivity", "response is null when  reply result");
            } else {
                // A reply that does not report success keeps msg at 118 with no text.
                if (response.isSuccess()) {
                    // Clears the used reqId, so another reset needs a new code.
                    reqId = "";
                    msg = handler.obtainMessage(117, type);
                } else {
                    Log.e("ResetAKeyAndPasswordActivity", "reqid error!");
                }

            }
            handler.sendMessage(msg);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which super.onCreate and the next line lead to, because
        // window features can't be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_akey_and_password);
        init();
    }

    @Override
    protected void onDestroy() {
        worker.destroy();
        super.onDestroy();
    }

    /**
     * Paired with the registration in onResume, so the receiver is registered exactly once per
     * visible period.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(titleReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        GardeRexUtils.registerNewReceiver(this, titleReceiver, filter);
    }

    /**
     * Runs after a type 2 verification. If no AKey is working, it warns that the key isn't
     * connected and passes false to the forced unbind task.
     */
    private void unbindWithoutNetwork() {
        boolean hasCon = true;
        if (AKeyManager.getInstance().isWorking() == false) {
            hasCon = false;
            Toast.makeText(this, ResourceUtils.getString(context, R.string.reset_abkey_no_con_hint), Toast.LENGTH_SHORT).show();
        }
        startForcedUnbindABKeyTask(hasCon);
    }

    /**
     * On a true result, the AKey-reset button is made unclickable and the activity closes; a false
     * result leaves the screen unchanged.
     */
    public void startForcedUnbindABKeyTask(boolean isWorking) {

        new ForcedUnbindTask(context, isWorking, new UnbindResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    hideResetAKeyButton();
                    finish();
                }
            }
        }).exec();

    }

    /**
     * The first label (60) is posted directly so that it shows at once; later ticks and the final
     * 121 come from a CountDownHandler running on the worker.
     */
    private void startCountdown() {

        handler.sendMessage(handler.obtainMessage(122, 60));

        CountDownListener listener = new CountDownListener() {

            @Override
            public void onTick(int second) {
                handler.sendMessage(handler.obtainMessage(122, second));
            }

            @Override
            public void onEnd() {
                handler.sendEmptyMessage(121);
            }

            @Override
            public void onCancel() {

            }
        };

        // Counts 60 seconds, the same start value as the label posted above.
        CountDownHandler countDownHandler = new CountDownHandler(60, listener);
        worker.addHandler(countDownHandler);
    }

    /**
     * Returns without feedback if no AKey is working, because the working key's name and type are
     * needed for the update.
     */
    private void resetAKeyPasscode() {

        if (!AKeyManager.getInstance().isWorking()) {
            return;
        }
        AKey akey = AKeyManager.getInstance().getWorkingAKey();
        String name = akey.getName();
        // There is no subscribeOn, so updateAKeyPasscode runs right away on the calling thread
        // (the main thread, through handler message 117), and onNext then fires on that same
        // thread.
        Observable.create(e -> updateAKeyPasscode(name, akey, e))
                .subscribe(new RxObserver() {
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Object o) {
                        // Rx calls the Object overload; it casts to Boolean and passes on to the
                        // typed overload below, which toasts the result and closes the screen on
                        // success.
                        onNext((Boolean) o);
                    }

                    public void onNext(@NonNull Boolean updateSuccess) {
                        String toastInfo = "";
                        if (updateSuccess) {
                            toastInfo = StringUtils.getStrByResId(R.string.reset_akey_password_succ);
                            finish();
                        } else {
                            toastInfo = StringUtils.getStrByResId(R.string.reset_akey_password_failure);
                        }
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(toastInfo));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Emits exactly one Boolean and then completes, so the observer sees one onNext per reset.
     */
    private static void updateAKeyPasscode(String name, AKey akey, ObservableEmitter e) {
        // Stores the MD5 of the default passcode with the switch set to "off", which returns the
        // key to its passcode-less state.
        boolean success = AKeyManager.getInstance().updateAskey(name, Md5Utils.MD5Encode(StringUtils.getDefaultPasscode()), akey.getType(), "off");
        if (success) {
            User user = UserManager.getInstance().getUserMe();
            // The local user's passcode switch is updated only when the key update succeeded, to
            // keep it in step with the key.
            if (user != null)
                user.setPasscodeSwitch(false);
            UserManager.getInstance().setUserMe(user);
        }
        e.onNext(success);
        e.onComplete();
    }
}
