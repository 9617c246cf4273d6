/*
 * Runs the SMS verification step of sign-up: the resend button is locked behind a 60-second
 * countdown, and the continue button stays off until the code field has text. A resend first looks
 * up the server by serverId, saving its info when the lookup reports -1, and then asks
 * AppConfigManager for a sign-up request, storing the result in reqSignUpResult. Submitting
 * verifies the typed code against that result's reqId and, on success, moves on to
 * BoxTalkRegisterPwdActivity. The countdown state and both disposables are shared by these paths
 * and are released in onDestroy.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_boxtalk_input_code.*
import app.util.NetworkUtils

class BoxTalkRegisteCodeActivity : SwipeBackActivity() {
    /**
     * Passed with each request to getRequestIdBeforeSign and raised only when that request fails,
     * so each failed attempt makes the next one send a higher count.
     */
    var smsSendCount = 0
    /**
     * Seconds left on the resend lock; startCountdown resets it to 60 and countdownTick lowers it
     * by one.
     */
    private var countdownSeconds = 60
    private var timerDisposable: Disposable? = null
    private val requestDisposables = CompositeDisposable()

    /**
     * Sleeps one second on the io thread, then decrements the shared counter, so the emitted
     * values run 59, 58, and so on down to 0, whatever the tick number is.
     */
    private fun countdownTick(tick: Long): Int {
        Thread.sleep(1000L)
        countdownSeconds--
        return countdownSeconds
    }

    private fun onObtainCodeClick(phone: String?, keyChainPhone: String?, view: View) {
        getCode(phone ?: "", keyChainPhone ?: "")
    }

    /**
     * Every non-zero value shows get_sms_again with the seconds left. At 0 the default text
     * returns and resetSmsButton disposes the timer, which stops the stream. This method does not
     * dispose an earlier timer itself.
     */
    internal fun startCountdown() {
        countdownSeconds = 60
        obtainSMSCode.isEnabled = false
        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map { countdownTick(it) }
            .observeOn(AndroidSchedulers.mainThread()).subscribe { t: Int? ->
                if (t == null || t != 0) obtainSMSCode.text = ResourceUtils.getString(context, R.string.get_sms_again, t)
                else {
                    obtainSMSCode.apply {
                        text = ResourceUtils.getString(context, R.string.get_verify_code)
                        isEnabled = true
                    }
                    resetSmsButton()
                }
            }
    }

    /**
     * Stops the running countdown and unlocks the button at once, whatever time is left.
     */
    internal fun resetSmsButton() {
        timerDisposable?.dispose()
        obtainSMSCode.apply {
            text = ResourceUtils.getString(context, R.string.get_verify_code)
            isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_input_code)
        val phone = intent.getStringExtra("phone")
        val keyChainPhone = intent.getStringExtra("purePhone")
        app_name.text = ResourceUtils.getString(context, R.string.signup_btn) + ResourceUtils.getString(context, R.string.app_name)
        enterprise_id.text = ResourceUtils.getString(context, R.string.login_server_id) + AppConfigManager.getInstance().server.enterpriseId
        // The hint shows "+", the country code, a space, and the phone formatted by GardeRexUtils
        // for that country code.
        smsSendHint.text = ResourceUtils.getString(context, R.string.sms_code_had_sent_hint, "+" + AppConfigManager.getInstance().countryCode + " " + GardeRexUtils.getNewDisplayPhone(AppConfigManager.getInstance().countryCode, phone))
        // The countdown starts at once, so the resend button is locked for the first 60 seconds on
        // this screen.
        startCountdown()
        sign_continue.setOnClickListener { onSubmitClick() }
        sign_continue.setEnabled(false)
        smsCodeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Continue is enabled only while the field is non-empty, and any earlier error is
                // cleared on each edit.
                sign_continue.isEnabled = smsCodeInput.text.length > 0
                phone_error.text = ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        obtainSMSCode.setOnClickListener { onObtainCodeClick(phone, keyChainPhone, it) }
        back.setOnClickListener { onBackClick() }
    }

    private fun onBackClick() {
        finish()
    }

    override fun onDestroy() {
        // Disposing both the timer and the pending requests stops their callbacks from touching
        // this screen's views after it is destroyed.
        timerDisposable?.dispose()
        requestDisposables.dispose()
        super.onDestroy()
    }

    private fun getCode(wholePhone: String, keyChainPhone: String) {
        request_hint.text = ""
        phone_error.text = ""
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // Without a network the progress dialog is closed again and only an alert is shown, so no
        // request is sent.
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            getIBaseActivity().dismissPGDialog()
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.please_check_your_network_configure)) { _: View ->
                getIBaseActivity().dismissAlertDialog()
            }
            return
        }
        var isCancelTimer = false
        val serverId = AppConfigManager.getInstance().serverId
        // The sign-up request is made inside the lookup callback whatever the lookup result was; a
        // -1 code only decides whether the returned server info is saved first.
        AKCDiscoverManager.getInstance().getServer(serverId, 2, { response ->
            if (response.error.code == -1) {
                AppConfigManager.getInstance().setAndSaveServerInfo(response.server)
            }
            requestDisposables.add(AppConfigManager.getInstance().getRequestIdBeforeSign(wholePhone, smsSendCount, keyChainPhone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                isCancelTimer = true
                getIBaseActivity().dismissPGDialog()
                // A returnCode of 0 means the request worked. An sMsCode of 0 also shows the
                // server's description above the input.
                if (it.returnCode == 0) {
                    if (it.sMsCode == 0) {
                        request_hint.text = it.description
                    }
                    it.phone = wholePhone
                    // The result is stored with the full phone so verifySmsCode can later read its
                    // reqId.
                    AppConfigManager.getInstance().reqSignUpResult = it
                    if (AppConfigManager.isSupportSmsService()) {
                        // The old timer is disposed before a new one starts, so two timers never
                        // decrement countdownSeconds at the same time.
                        resetSmsButton()
                        startCountdown()
                        obtainSMSCode.isEnabled = false
                    } else {
                        Log.d(TAG, "dont support register")
                    }
                } else {
                    phone_error.text = it.description
                }
            }, {
                isCancelTimer = true
                it.printStackTrace()
                smsSendCount++
                getIBaseActivity().dismissPGDialog()
                phone_error.text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                obtainSMSCode.isEnabled = true
            }))
        })
    }

    /**
     * Uses the reqId in AppConfigManager's reqSignUpResult, which getCode sets.
     */
    private fun verifySmsCode(smsCode: String) {
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            getIBaseActivity().dismissPGDialog()
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.please_check_your_network_configure)) { _: View ->
                getIBaseActivity().dismissAlertDialog()
            }
            return
        }
        phone_error.text = ""
        getIBaseActivity().showPGDialog(R.string.please_wait)
        val sign = AppConfigManager.getInstance().reqSignUpResult
        var isCancelTimer = false
        requestDisposables.add(AppConfigManager.getInstance().verifySMSCodeForSignUp(sign.reqId, smsCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            isCancelTimer = true
            getIBaseActivity().dismissPGDialog()
            // Continue is enabled again after either outcome so the user can retry.
            sign_continue.isEnabled = true
            if (it.returnCode == 0) {
                Log.d(TAG, "check code success")
                startActivity(Intent(this, BoxTalkRegisterPwdActivity::class.java))
                // Finishing here keeps back navigation from the password screen from returning to
                // this step.
                finish()
            } else {
                phone_error.text = it.description
            }
        }, {
            isCancelTimer = true
            getIBaseActivity().dismissPGDialog()
            sign_continue.isEnabled = true
            Log.e(TAG, "check code error ,message is " + it.message)
            phone_error.text = ResourceUtils.getString(context, R.string.net_err_op_failed)
        }))
    }

    private fun onSubmitClick() {
        verifySmsCode(smsCodeInput.text.toString())
    }

    companion object {
        private const val TAG = "BoxTalkRegisteCodeActivity"
    }

}
