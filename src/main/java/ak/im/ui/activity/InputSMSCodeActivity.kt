/*
 * Runs the SMS verification-code step that both sign-up and password reset share. isForSignUp and
 * isForResetPwd decide which request record in AppConfigManager supplies the phone number and
 * request id. onCreate starts the resend countdown only when that record exists, enables Next only
 * while the code field has text, and shows which phone the code went to. onNextClick verifies the
 * code on an IO thread and, on return code 0, opens the password screen with mPurpose;
 * onObtainSmsClick requests a new code and restarts the countdown. The countdown subscription is
 * shared by these paths and is disposed in onDestroy.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.AKHttpException
import ak.im.module.RequestSignUpResult
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.im.utils.GardeRexUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import api.ApiResponse
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent
import flavor.BuildFlavor
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import views.visible

/**
 * 由于短信验证码可以提供给注册和重置密码，因此页面需区分重置密码和注册流程
 * 否则验证码的校验和页面显示无法正确处理
 */
class InputSMSCodeActivity : BaseInputActivity() {
    companion object

    /**
     * Running countdown subscription. It is set by startCountdown, and onCreate reads it right
     * after to pick the resend button's label. Disposing it does not null it.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Count passed with each resend request. It starts at 1 and goes up after every resend
     * attempt, on success and on failure alike, so the second request sends 2.
     */
    var smsSendCount: Int = 1
    /**
     * Seconds left before another code may be requested. startCountdown resets it to 60, and each
     * tick lowers it and writes it into the resend button's label.
     */
    private var countdown: Int = 60

    override fun showHint(resId: Int) {
        hintError(getString(resId))
    }

    /**
     * Writes str into hintTV and makes it visible; an empty string clears the message. In sign-up
     * mode the divider turns red for a message and gray for an empty one. In either mode a
     * non-empty message also closes the soft keyboard.
     */
    override fun hintError(str: String) {
        if (isForSignUp()) {
            if (str.isEmpty()) {
                findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.gray_d8)
            } else {
                iBaseActivity.closeInput()
                findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.error_hint_red)
            }
        } else {
            if (str.isNotEmpty()) {
                iBaseActivity.closeInput()
            }
        }
        val hintTV = findViewById<CustomTextView>(R.id.hintTV)
        hintTV?.let {
            it.text = str
            visible(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_sms_code)
        // For this build flavor the back title's text is emptied.
        if (BuildFlavor.isFlavor("boxtalk")) {
            findViewById<CustomTextView>(R.id.tv_title_back).setText("")
        }
        findViewById<CustomTextView>(R.id.obtainSMSCode).setOnClickListener { view: View -> onObtainSmsClick(view) }
        // The countdown starts only when the earlier screen stored a request record; without one
        // the resend button stays enabled and shows the plain get-code label.
        if (isForSignUp()) {
            if (AppConfigManager.getInstance().getReqSignUpResult() != null) {
                startCountdown()
            } else {
                Log.w("InputSMSCodeActivity", "result is null do not start timer down")
            }
        } else if (isForResetPwd()) {
            if (AppConfigManager.getInstance().getmReqsetPwdData() != null) {
                startCountdown()
            } else {
                Log.w("InputSMSCodeActivity", "result is null do not start timer down")
            }
        }
        // If startCountdown ran above, timerDisposable is set and the label shows the remaining
        // seconds (60 at first); otherwise it shows the get-code text.
        findViewById<CustomTextView>(R.id.obtainSMSCode).text = if (timerDisposable != null) ResourceUtils.getString(this.context, R.string.get_sms_again, countdown) else ResourceUtils.getString(this.context, R.string.get_verify_code)
        findViewById<LanButton>(R.id.nextStep).setOnClickListener { v -> onNextClick(v) }
        // Next starts disabled. The TextWatcher below enables it only while the field is
        // non-empty, and onNextClick disables it again until its request ends.
        findViewById<LanButton>(R.id.nextStep).isEnabled = false
        findViewById<ClearEditText>(R.id.smsCodeInput).let {
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        findViewById<LanButton>(R.id.nextStep).let { nextButton: LanButton ->
                            nextButton.isEnabled = it.isNotEmpty()
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
            // Editor actions are throttled by the base activity's click response time, so repeated
            // keyboard presses within that window cause at most one Next click.
            addDisposable(RxTextView.editorActionEvents(it)
                    .throttleFirst(iBaseActivity.defaultClickEventResponseTime().toLong(), TimeUnit.MILLISECONDS)
                    .subscribe { textViewEditorActionEvent ->
                        run {
                            onEditorAction(textViewEditorActionEvent)
                        }
                    })
        }
        if (isForSignUp()) {
            val signUpResult = AppConfigManager.getInstance().getReqSignUpResult()
            val regionCode = AppConfigManager.getInstance().getCountryCode()
            if (signUpResult != null) findViewById<CustomTextView>(R.id.smsSendHint).text = ResourceUtils.getString(context, R.string.sms_code_had_sent_hint, GardeRexUtils.getDisplayPhone(regionCode, signUpResult.phone))
        } else if (isForResetPwd()) {
            val resetPwdData = AppConfigManager.getInstance().getmReqsetPwdData()
            val regionCode = AppConfigManager.getInstance().getCountryCode()
            if (resetPwdData != null) findViewById<CustomTextView>(R.id.smsSendHint).text = ResourceUtils.getString(context, R.string.sms_code_had_sent_hint, GardeRexUtils.getDisplayPhone(regionCode, resetPwdData.phone))
        }

        // In non-Chinese UI languages the back layout is switched to vertical orientation.
        if (!FileUtil.currentLanguageIsChinese(this)) {

            findViewById<LinearLayout>(R.id.layout_back).orientation = LinearLayout.VERTICAL

        }

        findViewById<CustomTextView>(R.id.code_hint).setOnClickListener {
            startActivity(Intent(this, TipsActivity::class.java))
        }
    }

    private fun onEditorAction(textViewEditorActionEvent: TextViewEditorActionEvent) {
        // 5 为软键盘的“下一步”动作（EditorInfo.IME_ACTION_NEXT）
        if (textViewEditorActionEvent.actionId() == 5) {
            findViewById<LanButton>(R.id.nextStep).performClick()
        }
    }

    /**
     * Sends the trimmed code for the current flow while a progress dialog is shown. Each result
     * and error dismisses the dialog and re-enables Next. Return code 0 opens the password screen,
     * and any other code shows the server's description.
     */
    private fun onNextClick(v: View) {
        findViewById<LanButton>(R.id.nextStep).isEnabled = false
        val inputText: String = findViewById<ClearEditText>(R.id.smsCodeInput).text.toString().trim()
        iBaseActivity.showPGDialog(R.string.please_wait)
        if (isForSignUp()) {
            val signUpResult = AppConfigManager.getInstance().getReqSignUpResult()
            // On this sign-up path every kind of error shows the generic network-failure text.
            addDisposable(AppConfigManager.getInstance().verifySMSCodeForSignUp(signUpResult.reqId, inputText)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ smsVerifyCodeResult: ApiResponse ->
                        iBaseActivity.dismissPGDialog()
                        findViewById<LanButton>(R.id.nextStep).isEnabled = true
                        if (smsVerifyCodeResult.returnCode == 0) {
                            GardeRexUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                        } else {
                            hintError(smsVerifyCodeResult.description)
                        }
                    }) { throwable: Throwable ->
                        iBaseActivity.dismissPGDialog()
                        findViewById<LanButton>(R.id.nextStep).isEnabled = true
                        hintError(ResourceUtils.getString(context, R.string.net_err_op_failed))
                    })
        } else if (isForResetPwd()) {
            val requestData = AppConfigManager.getInstance().getmReqsetPwdData()
            if (requestData != null) {
                addDisposable(AppConfigManager.getInstance().verifySMSCodeForResetPwd(requestData.reqId, inputText)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data: ResetPwdData ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<LanButton>(R.id.nextStep).isEnabled = true
                            if (data.returnCode == 0) {
                                GardeRexUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                            } else {
                                hintError(data.description)
                            }
                        }) { throwable: Throwable ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<LanButton>(R.id.nextStep).isEnabled = true
                            Log.w("InputSMSCodeActivity", "check error:${throwable.message}")
                            // On the reset path an AKHttpException shows its own message, and
                            // every other error shows the generic network-failure text.
                            if (throwable is AKHttpException) {
                                hintError(throwable.message!!)
                            } else {
                                showHint(R.string.net_err_op_failed)
                            }
                        })
            }
        }
    }

    /**
     * Requests a fresh code for the phone stored in the current flow's request record and passes
     * smsSendCount along. Either way the progress dialog is dismissed, and errors appear through
     * hintError.
     */
    private fun onObtainSmsClick(v: View) {
        if (isForSignUp()) {
            val phoneResult: RequestSignUpResult = AppConfigManager.getInstance().getReqSignUpResult()
            iBaseActivity.showPGDialog(R.string.please_wait)
            addDisposable(AppConfigManager.getInstance().getRequestIdBeforeSign(phoneResult.phone, smsSendCount, "")
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ signUpResult ->
                        signUpResult.setPhone(phoneResult.phone)
                        // The new sign-up result is stored whatever its return code. It gets the
                        // old phone first, so later verification uses the new request id with the
                        // same number.
                        AppConfigManager.getInstance().setReqSignUpResult(signUpResult)
                        smsSendCount++
                        iBaseActivity.dismissPGDialog()
                        if (signUpResult.returnCode == 0) {
                            // The old timer is disposed before the new one starts, so only one
                            // countdown updates the label.
                            stopCountdown()
                            startCountdown()
                            findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
                        } else {
                            findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = true
                            hintError(signUpResult.description)
                        }
                    }) { e: Throwable ->
                        smsSendCount++
                        iBaseActivity.dismissPGDialog()
                        Log.d("InputSMSCodeActivity", "error is ${e.message}")
                        hintError(ResourceUtils.getString(context, R.string.net_err_op_failed))
                        findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = true
                    })
        } else if (isForResetPwd()) {
            val phoneResult = AppConfigManager.getInstance().getmReqsetPwdData()
            if (phoneResult != null) {
                iBaseActivity.showPGDialog(R.string.please_wait)
                addDisposable(AppConfigManager.getInstance().getRequestAndSMSCodeForResetPwd(phoneResult.phone, smsSendCount).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data: ResetPwdData ->
                            smsSendCount++
                            handleResetPwdResult(data, false)
                            // On the reset path the countdown restarts only for return code 0.
                            if (data.returnCode == 0) {
                                stopCountdown()
                                startCountdown()
                            }
                            iBaseActivity.dismissPGDialog()
                        }) { throwable: Throwable ->
                            smsSendCount++
                            iBaseActivity.dismissPGDialog()
                            Log.w("InputSMSCodeActivity", "check error:${throwable.message}")
                            if (throwable is AKHttpException) {
                                hintError(throwable.message!!)
                            } else {
                                showHint(R.string.net_err_op_failed)
                            }
                        })
            }
        }
    }

    /**
     * Resets countdown to 60 and disables the resend button, then counts down once per second.
     * Each tick lowers countdown and emits it: 59, 58 and so on down to 0. The main thread puts
     * each value into the button's label. At 0 the get-code label returns, the button is enabled
     * again and the timer is disposed.
     */
    private fun startCountdown() {
        countdown = 60
        findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map { tick: Long ->
                    Thread.sleep(1000)
                    countdown--
                    countdown
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { t: Int? ->
                    if (t == 0) {
                        findViewById<CustomTextView>(R.id.obtainSMSCode).let {
                            it.text = ResourceUtils.getString(it.context, R.string.get_verify_code)
                            it.isEnabled = true
                        }
                        stopCountdown()
                    } else {
                        findViewById<CustomTextView>(R.id.obtainSMSCode).text = ResourceUtils.getString(context, R.string.get_sms_again, t)
                    }
                }
    }

    /**
     * Disposes any running timer. It always restores the get-code label and enables the button,
     * even when no timer was started.
     */
    private fun stopCountdown() {
        timerDisposable?.dispose()
        findViewById<CustomTextView>(R.id.obtainSMSCode).let {
            it.text = ResourceUtils.getString(it.context, R.string.get_verify_code)
            it.isEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the timer here stops ticks from updating views after the activity is
        // destroyed.
        stopCountdown()
    }

    override fun onResume() {
        super.onResume()
        // Clears any hint left from an earlier visit and returns the sign-up divider to gray.
        hintError("")
    }

}
