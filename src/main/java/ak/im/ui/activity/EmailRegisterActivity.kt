/*
 * Drives an email sign-up step: the user enters an email, requests a verification code, types the
 * code and continues to password setup. A code request goes through AKCDiscoverManager.getServer
 * and then AppConfigManager.getRequestIdBeforeSign. A success stores the RequestSignUpResult in
 * AppConfigManager.reqSignUpResult, which canSubmit and verifySmsCode later require, and starts a
 * 60-second countdown on the code button. Verification sends the stored reqId with the typed code
 * and opens BoxTalkRegisterPwdActivity on returnCode 0. One TextWatcher on both inputs keeps the
 * buttons in step with the input, and results are logged through AKCCheckPoint and shown as toasts
 * posted via EventBusUtils.
 */
package ak.im.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat

import app.event.ToastEvents
import app.event.PolicyLinkClickedEvent
import app.im.BeepSettingActivity
import app.im.R
import ak.im.module.RequestSignUpResult
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import com.alibaba.fastjson.JSON

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_email_register.*

import api.ApiResponse

class EmailRegisterActivity : ForbiddenBackActivity() {
    companion object {
        /**
         * Clickable span for the user-policy words of the agreement text; a tap posts a
         * PolicyLinkClickedEvent with a fixed identifier instead of opening anything itself.
         */
        class UserPolicySpan(val color: Int) : ClickableSpan() {
            override fun onClick(p0: View) {
                EventBusUtils.sendEvent(PolicyLinkClickedEvent("62c151646774c20e"))
            }

            /**
             * Runs the default link styling first, then overrides its color with the given one and
             * removes the underline.
             */
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color
                ds.isUnderlineText = false
            }
        }

        /**
         * Same as UserPolicySpan but posts the identifier for the privacy-policy link.
         */
        class PrivacyPolicySpan(val color: Int) : ClickableSpan() {
            override fun onClick(p0: View) {
                EventBusUtils.sendEvent(PolicyLinkClickedEvent("234fr56gce5gc5t5"))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color
                ds.isUnderlineText = false
            }
        }
    }

    /**
     * Builds the agreement line from a format string holding both policy names and makes each name
     * a clickable, highlighted span inside it.
     */
    private fun setAgreementText(){
        val userPolicy = ResourceUtils.getString(context, R.string.str_user_policy)
        val privacyPolicy = ResourceUtils.getString(context, R.string.str_user_privacy)
        val txtContent = ResourceUtils.getString(context, R.string.bonchat_login_agree_head_hint_new,
            userPolicy, privacyPolicy)
        val span = SpannableString(txtContent)

        // 设置全文字体颜色
        val globalColorSpan =
                ForegroundColorSpan(resources.getColor(R.color.notice_type_unselect))  //全局字体颜色
        // The grey base color covers the whole text; the clickable spans paint their own highlight
        // color in updateDrawState, so the policy names still stand out.
        span.setSpan(
            globalColorSpan,
            0,
            txtContent.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val highlightColor = resources.getColor(R.color.btn_login_beep)
        val userPolicyColorSpan = UserPolicySpan(highlightColor)
        // Spans start at the first occurrence of each name, and the end is exclusive: a start of
        // 10 and a length of 4 covers indices 10 to 13.
        val userPolicyStart = txtContent.indexOf(userPolicy)
        val userPolicyEnd = userPolicyStart + userPolicy.length
        span.setSpan(userPolicyColorSpan, userPolicyStart, userPolicyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicyColorSpan = PrivacyPolicySpan(highlightColor)
        val privacyPolicyStart = txtContent.indexOf(privacyPolicy)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length
        span.setSpan(privacyPolicyColorSpan, privacyPolicyStart, privacyPolicyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // handlers.
        new_agree_privacy_txt.movementMethod = LinkMovementMethod.getInstance()

        new_agree_privacy_txt.text = span
    }

    /**
     * Always true here, so onBackClicked and onHasAccountClicked both take the terminate-dialog
     * branch and never finish directly.
     */
    override fun shouldInterceptBack(): Boolean {
        return true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_register)
        initView()
        setDrop(true)
    }

    /**
     * Built in initView from the country code and purPhone; both values are sent with every code
     * request, and wholePhone is copied into the stored result's phone field.
     */
    var wholePhone: String = ""
    var purPhone: String = ""

    private fun onBackClicked(view: View){
        if (shouldInterceptBack()){
            showTerminateDialog()
        }else{
            finish()
        }
    }

    /**
     * The trimmed email is checked before any network call; an invalid one only shows a toast.
     */
    private fun onGetCodeClicked(view: View){
        val email = accountInput.text.toString().trim()
        if (isEmailValid(email)){
            requestEmailCode(email)
        }else{
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.lng_email_invalid))
        }
    }

    /**
     * Does nothing, with no message, if the email is invalid, the code is empty or no code request
     * has succeeded yet.
     */
    private fun onSignContinueClicked(view: View){
        val verifyCode = codeInput.text.toString().trim()
        val email = accountInput.text.toString().trim()
        if (isEmailValid(email)){
            if (verifyCode.isNotEmpty() && AppConfigManager.getInstance().reqSignUpResult != null){
                verifySmsCode(verifyCode)
            }
        }
    }

    private fun onBeepSettingClicked(view: View){
        startActivity(Intent(this, BeepSettingActivity::class.java))
    }

    private fun onHasAccountClicked(view: View){
        if (!shouldInterceptBack()){
            setResult(Activity.RESULT_OK, null)
            finish()
        }else{
            showTerminateDialog()
        }
    }

    /**
     * True only when both inputs hold text (untrimmed length) and a code request has stored its
     * result; the watcher uses this to enable the continue button.
     */
    private fun canSubmit(): Boolean{
        val phoneLength = accountInput.text.length
        if (phoneLength>0){
            val smsLength = codeInput.text.length
            if (smsLength>0 && AppConfigManager.getInstance().reqSignUpResult != null){
                return true
            }
        }
        return false

    }


    /**
     * A value of 60 together with a null or disposed subscription means no countdown is running,
     * which the text watcher checks before touching the code button.
     */
    private var countdownSeconds = 60
    private var countdownDisposable: Disposable? = null
    /**
     * Disables the code button first so it cannot be tapped again while a new code is pending.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        changeCodeBtn(false, "")
        // The interval ticks on the io scheduler and each tick sleeps a further second before
        // the main thread decrements, so the button first shows 59 and counts down to 0.
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000L)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map { --countdownSeconds }
            .subscribe {
                // 在这里处理倒计时的变化
                if (it != 0){
                    val str = ResourceUtils.getString(context, R.string.get_sms_again, it)
                    changeCodeBtn(false, str)
                }else{
                    val str = ResourceUtils.getString(context, R.string.get_verify_code)
                    changeCodeBtn(true, str)
                    finishCountdown(ResourceUtils.getString(context, R.string.get_verify_code))
                }
            }
    }

    /**
     * The default empty text keeps the button's current label; the reset to 60 marks the countdown
     * as idle again.
     */
    private fun finishCountdown(txt: String = "") {
        // 在这里处理计时结束后的逻辑
        countdownDisposable?.dispose()
        changeCodeBtn(true, txt)
        countdownSeconds = 60
    }

    /**
     * Stops the ticks so no callback touches views of a destroyed activity.
     */
    override fun onDestroy() {
        countdownDisposable?.dispose()
        super.onDestroy()
    }



    /**
     * Uses the reqId from the stored sign-up result; results and errors both come back on the main
     * thread.
     */
    private fun verifySmsCode(code: String){
        if (AppConfigManager.getInstance().reqSignUpResult == null){
            Log.i(TAG, "reqSignUpResult is null")
            return
        }
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // The result captured here is the one passed to both callbacks, so their logs name the
        // email that requested the code.
        val signResult = AppConfigManager.getInstance().reqSignUpResult
        AppConfigManager
                .getInstance().verifySMSCodeForSignUp(signResult.reqId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({onVerifyResult(signResult, it) },
                        {
                            onVerifyError(signResult, it)
                        })
    }

    /**
     * Re-enables continue in every case; only returnCode 0 moves on, and finishing removes this
     * screen from the back stack.
     */
    private fun onVerifyResult(signResult: RequestSignUpResult, result: ApiResponse){
        getIBaseActivity().dismissPGDialog()
        sign_continue.isEnabled = true
        changeBtnColor()
        if (result.returnCode == 0) {
            AKCCheckPoint.aliyunLog(hashMapOf<String, String>().apply {
                put("e", "8")
                put("res", "0")
                put("tex", " email checkCode success")
            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            Log.d(TAG, "check code success")
            startActivity(Intent(this, BoxTalkRegisterPwdActivity::class.java))
            finish()
        } else {
            AKCCheckPoint.aliyunLog(hashMapOf<String, String>().apply {
                put("e", "8")
                put("res", "${result.returnCode}")
                put("tex", " email checkCode failed" + "," + JSON.toJSONString(result) + ",email:${signResult.email}")
            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            // The server's description is shown as given.
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(result.description))
        }
    }

    /**
     * Network or stream failures end here with a generic failure toast; the stored sign-up result
     * is kept, so the user can retry.
     */
    private fun onVerifyError(signResult: RequestSignUpResult, error: Throwable){
        getIBaseActivity().dismissPGDialog()
        AKCCheckPoint.aliyunLog(hashMapOf<String, String>().apply {
            put("e", "8")
            put("res", "1")
            put("tex", " email checkCode error" + "," + error.message + ",email:${signResult.email}")
        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        sign_continue.isEnabled = true
        changeBtnColor()
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                                    ResourceUtils.getString(context, R.string.net_err_op_failed)))
    }

    /**
     * An empty email fails without logging; a non-empty email that fails the configured pattern is
     * logged before false is returned.
     */
    private fun isEmailValid(email: String): Boolean{
        if (TextUtils.isEmpty(email)){
            return false
        }
        if (!AKCAppConfiguration.registEmailRegEx().matcher(email).matches()){
            AKCCheckPoint.aliyunLog(hashMapOf<String, String>().apply {
                put("e", "8")
                put("res", "1")
                put("tex", "The format of the email is incorrect，$email")
            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        }
        return AKCAppConfiguration.registEmailRegEx().matcher(email).matches()
    }

    /**
     * Passed to each code request and raised only when a request fails with an error, not when the
     * server returns a non-zero code.
     */
    var smsSendCount = 0
    val TAG = "EmailRegisterActivity"
    /**
     * The request is sent only inside the getServer callback; the progress dialog is dismissed in
     * both the result and the error path.
     */
    private fun requestEmailCode(email: String){
        getIBaseActivity().showPGDialog(R.string.please_wait)
        AKCDiscoverManager.getInstance().getServer(
            AppConfigManager.getInstance().serverId,
            2,
            {
            AppConfigManager.getInstance().getRequestIdBeforeSign(wholePhone, smsSendCount, purPhone, email)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i(TAG, "getcode result is ${JSON.toJSONString(it)}")
                        getIBaseActivity().dismissPGDialog()
                        // Only a zero returnCode stores the result, which is what later enables
                        // continue and verification.
                        if (it.returnCode == 0) {
                            it.phone = wholePhone
                            it.email = email
                            AppConfigManager.getInstance().reqSignUpResult = it
                            if (AppConfigManager.isSupportSmsService()) {
                                // Disposing any running countdown before starting a new one keeps
                                // two intervals from ticking down the same counter.
                                finishCountdown()
                                startCountdown()
                                changeCodeBtn(false, "")
                            } else {
                                Log.d(TAG, "dont support register")
                            }
                        } else {
                            AKCCheckPoint.aliyunLog(hashMapOf<String, String>().apply {
                                put("e", "8")
                                put("res", "1")
                                put("tex", " email getCode failed，" + JSON.toJSONString(it) + ",email:$email")
                            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                            // This one description is mapped to a local message; any other
                            // description is shown as given.
                            if (it.description == "sign_up_user_exist"){
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                                            ResourceUtils.getString(context, R.string.message_existed_username)))
                            }else {
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(it.description))
                            }
                        }
                    }, {
                        // Re-enables the code button without changing its label so the user can
                        // request again.
                        GardeRexUtils.logException(it)
                        smsSendCount += 1
                        getIBaseActivity().dismissPGDialog()
                        changeCodeBtn(true, "")
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                                ResourceUtils.getString(context, R.string.net_err_op_failed)))
                    })
            }
        )

    }

    /**
     * Continue shows white text when enabled and grey when disabled; call it after every change to
     * isEnabled.
     */
    fun changeBtnColor() {
        sign_continue.setTextColor(if (sign_continue.isEnabled) ContextCompat.getColor(this, R.color.white) else ContextCompat.getColor(this, R.color.bonchat_enable_gray))
    }

    /**
     * An empty txt changes only the enabled state and leaves the label as it is.
     */
    fun changeCodeBtn(enable: Boolean, txt: String) {
        val btn = get_code
        if (btn.isEnabled != enable) {
            btn.isEnabled = enable
        }
        if (txt.isNotEmpty()) {
            btn.text = txt
        }
    }

    /**
     * 修复国家数据错误的问题
     */
    fun fixData(data: Array<String>) {
        // Overwrites the stored country only when index 2 or index 0 differs from the current
        // values; all three entries are passed to setCountryDate.
        if (AppConfigManager.getInstance().countryRegion != data[2] || AppConfigManager.getInstance()
                .countryCode != data[0]
        ) {
            Log.i(TAG, "fix data:${JSON.toJSONString(data)}")
            AppConfigManager.getInstance().setCountryDate(data[0], data[1], data[2])
        }
    }

    /**
     * Reads the intent extras, sets the labels and listeners, and wires one watcher to both
     * inputs.
     */
    fun initView() {
        purPhone = intent.getStringExtra("phone") ?: ""
        val data = intent.getStringArrayExtra("country_data") ?: arrayOf<String>()
        // Only an array of exactly three entries is applied; any other size is ignored.
        if (data.isNotEmpty() && data.size == 3) {
            fixData(data)
        }
        // Runs after fixData so the whole phone uses the corrected country code.
        wholePhone = GardeRexUtils.getWholePhone(
            AppConfigManager.getInstance().countryCode,
            purPhone
        )
        // For example, country code 86 and phone 1234 display as "+86 1234".
        val phone = "+${AppConfigManager.getInstance().countryCode} $purPhone"
        bind_phone_text.text = ResourceUtils.getString(this, R.string.lng_verify_switch_email_subtitle, phone)
        loginX.text = ResourceUtils.getString(this, R.string.lng_verify_switch_email)
        back.setOnClickListener(this::onBackClicked)
        get_code.setOnClickListener(this::onGetCodeClicked)
        sign_continue.setOnClickListener(this::onSignContinueClicked)
        beep_set_btn.setOnClickListener(this::onBeepSettingClicked)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    sign_continue.isEnabled = canSubmit()
                    changeBtnColor()
                    // The condition is true when the subscription is null or disposed and the
                    // counter is idle; the code button then follows whether the email field has
                    // text.
                    if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                        val input = accountInput.text.length > 0
                        changeCodeBtn(input, "")
                    }
                }
            }
        }
        accountInput.addTextChangedListener(watcher)
        codeInput.addTextChangedListener(watcher)
        has_account.setOnClickListener(this::onHasAccountClicked)

        setAgreementText()
    }
}
