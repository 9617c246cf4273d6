/*
 * Drives a two-step password reset by phone: the user first requests an SMS code, then submits
 * that code with a new password. Requesting a code runs RequestSmsCodeTask. That task fetches a
 * request id from the app server's reset_pwd_req endpoint and posts it with the phone number,
 * leaving the id in reqId and the server's answer code in returnCode. The confirm button checks
 * the phone, those two fields, the typed code and the password pair, then ResetPasswordTask posts
 * them to reset_pwd_submit and finishes the activity on success. Both tasks share one dialog whose
 * content swaps between a progress view and a message view, and a successful code request starts a
 * once-per-second countdown that keeps the resend link disabled.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import im.ui.view.ClearEditText;
import im.ui.view.CountryRelativeLayout;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.event.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import listener.NoDoubleClickListener;
import listener.PhoneTextWatcher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.RxObserver;

public class ResetPasswordActivity extends SwipeBackActivity {
    /**
     * Kept so the Toast posted to the UI thread from RequestSmsCodeTask's background work has a
     * Context to use.
     */
    private Context selfContext;

    /**
     * Log tag; onCreate replaces this literal with the fully qualified class name.
     */
    private String tag = "ResetPasswordActivity";

    /**
     * Single dialog shared by both tasks; created by initDialogs, or lazily through
     * getAlertDialog.
     */
    private AKeyDialog alertDialog;
    /**
     * Dialog content while a request runs; each task's constructor swaps it in before onPreExecute
     * shows the dialog.
     */
    private View progressView;
    private TextView progressTitleText;

    /**
     * Dialog content used to show a message after a successful request.
     */
    private View clearCacheView;
    private ImageView dialogImage;
    private TextView dialogTotalText;
    private Button ensureButton = null;
    private ClearEditText usernameEdit;
    private ClearEditText verifyCodeEdit;
    private ClearEditText passwordEdit;
    private ClearEditText confirmPasswordEdit;
    private TextView getSmsCodeText;
    /**
     * Request id from the first step of the SMS request; isSmsCodeValid requires it, and the
     * submit body sends it back as reqid.
     */
    private String reqId = null;
    /**
     * Filled by isUsernameValid with all whitespace removed.
     */
    private String phoneNumber;//修改密码时获取验证码的号码
    /**
     * Starting value in seconds; countdown emits from this down to 0, and startCountdown compares
     * values against it minus one.
     */
    private int resendCountdown = 60;
    /**
     * Held so onDestroy can dispose the running countdown.
     */
    private Disposable countdownDisposable;
    private CountryRelativeLayout countryLayout;
    /**
     * Last return code of the SMS request, written on the background thread by RequestSmsCodeTask
     * and read by isSmsCodeValid; -1 until a reply is parsed.
     */
    private int returnCode = -1;

    /**
     * Always builds an https URL from the configured app server host and port, so the https branch
     * in requestSmsCodeInBackground is the one taken.
     */
    public String getReqIdUrl() {
        String url = "https://" + AppConfigManager.getInstance().getServer().getAppSrvHost() + ":" + AppConfigManager.getInstance().getServer().getAppSrvPort() + "/app/reset_pwd_req";
        return url;
    }

    /**
     * Submits the new password. The constructor puts the progress view into the dialog and
     * onPreExecute shows it. doInBackground expects two strings: the target URL and the
     * form-encoded body.
     */
    private class ResetPasswordTask extends AsyncTask {
        ResetPasswordTask(){
            getAlertDialog().setView(progressView);
        }
        /**
         * Maps the server reply to a string: "ok" when return_code is 0, otherwise the server's
         * description. A "conn_excp" reply becomes the connection hint text. If parsing fails, the
         * local returnCode stays -1 and the empty message is returned, which showResetResult turns
         * into a generic error. This local returnCode is separate from the activity field.
         */
        protected String sendResetRequest(String... params){
            String serverJsonMessage = "";
            String errorMessageString = "";
            int returnCode = -1;
            try {
                Log.i(tag, "before send modify step 3");
                serverJsonMessage = HttpURLTools.sendHttpsPost(params[0], params[1]);
                Log.i(tag, "after send modify step 3,result:" + serverJsonMessage);
                if(serverJsonMessage!=null&&serverJsonMessage.equals("conn_excp"))
                    return ResourceUtils.getString(context, R.string.check_connection);
                JSONTokener jsonParser = new JSONTokener(serverJsonMessage);
                JSONObject message2 = (JSONObject) jsonParser.nextValue();
                returnCode = message2.getInt("return_code");
                errorMessageString = message2.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (returnCode == 0) {
                return "ok";
            } else {
                return errorMessageString;
            }
        }
        /**
         * "ok" is the success marker produced by sendResetRequest; any other text is shown as the
         * error toast.
         */
        protected void showResetResult(String result) {
            super.onPostExecute(result);
            // Null or empty means no usable description came back, so a generic server error is
            // shown instead.
            if (result == null || result.equals("")) {
                result = ResourceUtils.getString(context, R.string.server_error_try_later);
            }
            Log.i(tag, "reset password result:");
            if (result.equals("ok")) {
                getAlertDialog().setView(clearCacheView);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.password_reset_success));
                // Marks the server as not effective, the same flag requestSmsCodeInBackground
                // checks before it starts server discovery.
                AppConfigManager.getInstance().getServer().setEffective(false);
                finish();
            } else {
                getAlertDialog().dismiss();
                getIBaseActivity().showToast(result);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return sendResetRequest((String[])params);
        }
        @Override
        protected void onPostExecute(Object o) {
            showResetResult((String)o);
        }
    }
    /**
     * Requests an SMS code for the phone number passed as the only parameter and returns an
     * Integer status for showSendResult. It also fills the activity's reqId and returnCode and its
     * own description.
     */
    private class RequestSmsCodeTask extends AsyncTask {
        String description = null;
        private RequestSmsCodeTask() {
            progressTitleText.setText(ResourceUtils.getString(context, R.string.load_group_ing));
            getAlertDialog().setView(progressView);
        }

        /**
         * Sends two requests in sequence: a GET to obtain reqid, then, only if that reply's
         * return_code is 0, a POST of reqid and phone number to the same path. Early returns use
         * -1 for no server access, 3 for an empty POST reply and 2 for "conn_excp". Otherwise the
         * result is the return_code parsed from the last reply, or -1 if it cannot be parsed.
         */
        protected Integer requestSmsCodeInBackground(String... params) {
            Server mServer = AppConfigManager.getInstance().getServer();
            if (mServer == null || !mServer.isEffective()) {//没有选择服务器或服务器发现未完成，立即发现
                Observable<Server> observable = AppConfigManager.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP,true,true);
                // A null observable means discovery could not start, so the task ends with -1 and
                // the cannot-access message.
                if (observable == null) {
                    description = ResourceUtils.getString(context, R.string.server_cant_access);
                    return -1;
                }
                // Subscribing with no observer starts discovery; its emitted value is not read
                // here.
                observable.subscribe();
            }
            String url = getReqIdUrl();
            Log.i(tag, "send http resqust socket:" + url + ",params[0]:" + params[0]);
            String serverJsonMessage = null;
            if (url.startsWith("https")) {
                // Fetches with a 5000 timeout and the stored access token; a null result is
                // treated as a network failure.
                byte[] serverSendUserRegMessageBytes = HttpURLTools.getBytesFromHttpsUrl(url, 5000, AppConfigManager.getInstance().getAccessToken(), null);
                if (serverSendUserRegMessageBytes == null) {//连接服务器失败，网络问题
                    description = ResourceUtils.getString(context, R.string.server_cant_access);
                    return -1;
                }
                serverJsonMessage = new String(serverSendUserRegMessageBytes);
            }
            Log.i(tag, "get request id result:" + serverJsonMessage);
            JSONTokener jsonParser = new JSONTokener(serverJsonMessage);
            JSONObject message2 = null;
            int errorCode = -1;
            try {
                message2 = (JSONObject) jsonParser.nextValue();
                errorCode = message2.getInt("return_code");
                // reqid is read into the activity field before the error check, so a nonzero reply
                // that still carries a reqid overwrites it.
                reqId = message2.getString("reqid");
                description = message2.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: a first reply with return_code 0 and reqid r1 for phone 13800138000
            // produces the body reqid=r1&phonenumber=13800138000.
            if (errorCode == 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("reqid=").append(reqId).append("&").append("phonenumber=").append(params[0]);
                String host = AppConfigManager.getInstance().getServer().getAppSrvHost();
                int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
                // The POST URL takes its scheme prefix from getSvrUrltype, unlike the fixed https
                // of getReqIdUrl.
                String urlRequest = AppConfigManager.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/app/reset_pwd_req";
                try {
                    Log.i(tag, "send request id and user name:" + builder.toString() + " url :" + urlRequest);
                    serverJsonMessage = HttpURLTools.sendHttpsPost(urlRequest, builder.toString());
                    if (TextUtils.isEmpty(serverJsonMessage))
                        return 3;
                    if (serverJsonMessage.equals("conn_excp"))
                        return 2;
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception leaves a non-JSON marker, so the parse below fails and the task
                    // returns -1.
                    serverJsonMessage = "exception";
                }
                Log.i(tag, "send request id and user name, result:" + serverJsonMessage);
            } else if (errorCode == 1) {
                // Toasts must be shown on the main thread
                runOnUiThread(() -> Toast.makeText(selfContext, ResourceUtils.getString(context, R.string.server_error_try_later), Toast.LENGTH_SHORT).show());
            }
            // When the first reply's code was not 0, serverJsonMessage still holds that first
            // reply, so its return_code and description are parsed again and become the result;
            // for example, return_code 1 yields 1.
            JSONTokener jsonParser1 = new JSONTokener(serverJsonMessage);
            JSONObject message21 = null;
            // Reset before parsing so a failed parse leaves -1 in the field that isSmsCodeValid
            // reads.
            returnCode = -1;
            try {
                message21 = (JSONObject) jsonParser1.nextValue();
                returnCode = message21.getInt("return_code");
                description = message21.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnCode;
        }

        //1:账号没有注册过；2：网络问题；3：验证码随机码错误
        protected void showSendResult(Integer result) {
            // Success keeps the dialog open with the sent message; startCountdown closes it about
            // one second later.
            if (result == 0) {
                dialogTotalText.setText(ResourceUtils.getString(context, R.string.sms_verification_code_send_success));
                getAlertDialog().setView(clearCacheView);
                startCountdown();
            } else {      // 如果获取验证码失败
                getAlertDialog().dismiss();

                if (result == 1) { // 如果账号没有注册过
                    if (description == null) {
                        Log.i(tag, "send fail,description is null");
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.server_error_try_later));
                        return;
                    } else {
                        Log.i(tag, "send fail,description is:" + description);
                        // Known server text for an unregistered account is replaced by the
                        // localized message.
                        if (description.contains("user is not registered")) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.user_do_not_register));
                        } else
                            getIBaseActivity().showToast(description);
                    }
                } else if (result == 2) { // 如果网络问题
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_connection));
                } else if (result == 3) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.varified_verf_code_fail));
                } else {
                    // Covers -1 and every other code, using the description from the last parsed
                    // reply.
                    if (description == null || description.equals(""))
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.server_error_try_later));
                    else if (description.contains("user is not registered"))
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.user_do_not_register));
                    else if (!TextUtils.isEmpty(description)) {
                        getIBaseActivity().showToast(description);
                    }
                }
            }

            Log.i(tag, "send request id result:" + result);
            // Runs for every result, undoing the lock that requestSmsCode put on the confirm
            // button and phone field.
            ensureButton.setBackgroundResource(R.drawable.btn_positive_unpress);
            ensureButton.setClickable(true);
            usernameEdit.setEnabled(true);
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSmsCodeInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showSendResult((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
    }

    /**
     * Stores the number with all whitespace removed into phoneNumber as a side effect; for
     * example, "138 0013 8000" becomes "13800138000". The format check itself runs on the edit
     * field and uses the mainland rule only for country code 86.
     */
    private boolean isUsernameValid() {
        phoneNumber = usernameEdit.getText().toString().replaceAll("\\s*", "");
        if("86".equals(countryLayout.getCountryCode())) {
            return  GardeRexUtils.isMobileNumber(usernameEdit);
        }else{
            return  GardeRexUtils.isCountryMobileNumber(usernameEdit);
        }
    }

    /**
     * A mismatch between the two entries is reported on the confirm field before the strength
     * check, so only matching passwords reach checkAKPwd.
     */
    private boolean isPasswordValid() {
        String password = passwordEdit.getText().toString();
        if (!password.equals(confirmPasswordEdit.getText().toString())) {
            confirmPasswordEdit.setFocusable(true);
            confirmPasswordEdit.requestFocus();
            confirmPasswordEdit.setError(ResourceUtils.getString(context, R.string.twice_password_is_different));
            return false;
        }
        return GardeRexUtils.checkAKPwd(password);
    }

    /**
     * Returns false whenever the SMS service is not supported, so the confirm button cannot submit
     * in that case. Otherwise it requires a reqId from a prior code request, a last returnCode
     * other than 65544, and a typed code of at least 4 characters, stopping at the first failed
     * check.
     */
    private boolean isSmsCodeValid() {
        if (AppConfigManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                showVerifyCodeError(StringUtils.getStrByResId(R.string.pls_get_sms_ver_code));
                return false;
            }
            if (returnCode == 65544) {
                usernameEdit.setFocusable(true);
                usernameEdit.requestFocus();
                usernameEdit.setError(StringUtils.getStrByResId(R.string.pls_check_your_username));
                return false;
            }
            if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {//验证码不能为空
                showVerifyCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_not_null));
                return false;
            }
            if (verifyCodeEdit.getText().toString().length() < 4) {
                showVerifyCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_is_illegal));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Both content views are inflated once and swapped into the same dialog by setView as the
     * tasks progress.
     */
    private void initDialogs() {
        alertDialog = new AKeyDialog(this);
        alertDialog.setCanceledOnTouchOutside(true);
        progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar_hor, null);
        progressTitleText = (TextView) progressView.findViewById(R.id.progressbar_title);

        clearCacheView = LayoutInflater.from(context).inflate(R.layout.dialog_clearcache, null);
        dialogImage = (ImageView) clearCacheView.findViewById(R.id.dialog_img);
        dialogTotalText = (TextView) clearCacheView.findViewById(R.id.dialog_total);
    }

    private void onCountryClick(View view) {
        GardeRexUtils.startSelectCountry(this);
    }

    private void onBackClick(View view) {
        finish();
    }


    /**
     * Emits resendCountdown down to 0, one value per second, so 61 values for 60. It checks for
     * disposal before each emission, so disposing stops it after at most one more sleep. An
     * interrupted sleep is logged and the loop continues.
     */
    private void countdown(ObservableEmitter e) {
        int count = resendCountdown;
        while (count >= 0 && !e.isDisposed()) {
            e.onNext(count);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            count--;
        }
        e.onComplete();
    }

    /**
     * Runs the blocking loop on an io thread and delivers values on the main thread, where views
     * may be touched.
     */
    private void startCountdown() {
        RxObserver observer = new RxObserver<Integer>() {
            @Override
            public void onNext(Integer integer) {
                // The second value, 59 by default, arrives about one second after success and
                // closes the sent-code dialog.
                if (integer == resendCountdown - 1) {
                    getAlertDialog().dismiss();
                }
                updateGetSmsCodeText(integer);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        // doOnSubscribe keeps the Disposable so onDestroy can stop the loop.
        Observable.create(e -> countdown(e))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSubscribe(d -> countdownDisposable = d).subscribe(observer);
    }

    /**
     * Creates the dialogs on first use if initDialogs has not run yet.
     */
    private AKeyDialog getAlertDialog() {
        if (alertDialog == null) {
            initDialogs();
        }
        return alertDialog;
    }

    /**
     * Does nothing when the phone fails validation, and only posts a toast event when no
     * enterprise is selected. Non-86 numbers get a "00" plus country code prefix: country 44 and
     * 7700900123 give 00447700900123.
     */
    private void requestSmsCode() {
        if (isUsernameValid()) {
            if (AppConfigManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.pls_choose_a_server)));
                return;
            }
            String countryCode = countryLayout.getCountryCode();
            String phone = null;
            if ("86".equals(countryCode)) {
                phone = phoneNumber;
            } else {
                phone = "00" + countryCode + phoneNumber;
            }
            new RequestSmsCodeTask().execute(new String[]{phone});
            // Locks the confirm button and phone field while the request runs; showSendResult
            // unlocks them.
            ensureButton.setBackgroundResource(R.drawable.btn_positive_pressed);
            ensureButton.setClickable(false);
            usernameEdit.setEnabled(false);
            usernameEdit.setClearDrawableVisible(false);
        }
    }

    /**
     * Positive values show the remaining seconds and disable the link at reduced opacity; 0
     * restores the label and makes the link clickable again.
     */
    private void updateGetSmsCodeText(int countdown) {
        if (countdown > 0) {
            getSmsCodeText.setText(String.format(ResourceUtils.getString(context, R.string.x_s_resend), countdown));
            getSmsCodeText.setEnabled(false);
            getSmsCodeText.setAlpha(0.6f);
        } else {
            getSmsCodeText.setText(ResourceUtils.getString(context, R.string.get_verify_code));
            getSmsCodeText.setEnabled(true);
            getSmsCodeText.setAlpha(1f);
        }
    }

    private void showVerifyCodeError(String error) {
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        verifyCodeEdit.setError(error);
    }

    /**
     * Binds views, pre-fills the phone and country from saved config, and wires the click
     * handlers.
     */
    protected void init() {
        initDialogs();
        usernameEdit = (ClearEditText) findViewById(R.id.reset_user_name);
        verifyCodeEdit = (ClearEditText) findViewById(R.id.verify_code_edit_text);
        passwordEdit = (ClearEditText) findViewById(R.id.pwd_txt);
        confirmPasswordEdit = (ClearEditText) findViewById(R.id.pwd_txt_again);
        ensureButton = (Button) findViewById(R.id.ensure_reset_psd_btn);
        getSmsCodeText = (TextView) findViewById(R.id.get_sms_code_txt);
        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        usernameEdit.addTextChangedListener(new PhoneTextWatcher(usernameEdit));
        String phone = null;
        String countryName = null;
        String username = AppConfigManager.getInstance().getUsername();
        // Prefill happens only when both a stored username and a country code exist. The phone
        // itself is filled only for code 86, while the country label is set for any code, falling
        // back to the first entry from getCountryDate when no name is stored.
        if (username != null && AppConfigManager.getInstance().getCountryCode() != null) {
            if ("86".equals(AppConfigManager.getInstance().getCountryCode())) {
                phone = AppConfigManager.getInstance().getPhone();
            }
            String countryCode = AppConfigManager.getInstance().getCountryCode();
            if (countryCode != null) {
                if (!TextUtils.isEmpty(AppConfigManager.getInstance().getCountryName())) {
                    countryName = AppConfigManager.getInstance().getCountryName();
                } else {
                    countryName = AKApplication.getCountryDate(countryCode).get(0);
                }
                countryLayout.setmCountryCurrentText(countryName + "(+" + countryCode + ")");
            }
        }
        usernameEdit.setText(phone);
        getSmsCodeText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                verifyCodeEdit.requestFocus();
                requestSmsCode();
            }
        });

        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: phone, then SMS state and
                // code, then passwords.
                if (!isUsernameValid()) {
                    return;
                }
                if (!isSmsCodeValid()) {
                    return;
                }
                if (isPasswordValid()) {
                    StringBuilder builder = new StringBuilder();
                    // Example body: reqid=r1&smscode=1234&password=p%40ss for the password p@ss.
                    // Only the password is URL-encoded, and the smscode is trimmed.
                    builder.append("reqid=").append(reqId).append("&");
                    builder.append("smscode=").append(verifyCodeEdit.getText().toString().trim()).append("&");
                    try {
                        builder.append("password=" + URLEncoder.encode(passwordEdit.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.i(tag, "modify password data");
                    String host = AppConfigManager.getInstance().getServer().getAppSrvHost();
                    int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
                    // Posts to reset_pwd_submit, taking the scheme from the same source as the SMS
                    // request POST.
                    String url = AppConfigManager.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/app/reset_pwd_submit";
                    new ResetPasswordTask().execute(new String[]{url, builder.toString()});
                }
            }
        });
        countryLayout.setOnClickListener(v -> onCountryClick(v));

        findViewById(R.id.tv_title_back).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 0 with RESULT_OK updates the country label, using the returned name and
        // number extras.
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (data != null) {
                String countryname = data.getStringExtra("countryName");
                String countryNumber = data.getStringExtra("countryNumber");
                countryLayout.setmCountryCurrentText(countryname + "(" + countryNumber + ")");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before the content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        selfContext = this;
        setContentView(R.layout.reset_password_layout);
        tag = this.getClass().getName();
        init();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared dialog so it is not left attached to a destroyed window.
        getAlertDialog().dismiss();
        // Disposing ends the countdown loop and stops updates to the views of this destroyed
        // activity.
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
