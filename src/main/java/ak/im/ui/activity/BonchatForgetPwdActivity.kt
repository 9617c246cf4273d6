/*
 * Runs a forgotten-password screen in two network stages: request an SMS code for a phone number,
 * then verify that code and set a new password. Tapping get-code checks and normalizes the phone
 * number, requests the code, and on success stores the returned reset data (carrying a reqId) in
 * AppConfigManager and starts a 60-second countdown. Submit needs all four fields filled, a stored
 * reqId and two matching, acceptable passwords. It verifies the code and calls the reset only when
 * verification returns 0. The text watchers, the countdown and resetCountdown share
 * countdownSeconds and countdownDisposable, so the watchers change the get-code button only while
 * no countdown runs.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BeepSettingActivity
import app.im.R
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.ToastEvents
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import im.ui.view.RoundImageView

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import com.alibaba.fastjson.JSON

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.reactivestreams.Publisher

class BonchatForgetPwdActivity : SwipeBackActivity() {
    /**
     * Passed with every SMS-code request and incremented only in its error callback, so successful
     * calls and non-zero return codes leave it unchanged.
     */
    var smsSendCount = 0
    /**
     * The value 60 means idle: the text watchers treat the countdown as stopped only when this is
     * 60 and the disposable is null or disposed.
     */
    private var countdownSeconds = 60
    /**
     * Null until the first successful code request; disposed in resetCountdown and onDestroy so no
     * tick touches views afterwards.
     */
    private var countdownDisposable: Disposable? = null
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature is requested before the content view is set, which Android requires
        // for requestWindowFeature to take effect.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonchat_forget_pwd)
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackClick(it) }

        // 设置提示音和震动
        findViewById<CustomTextView>(R.id.beep_set_btn).setOnClickListener { onBeepSettingClick(it) }

        // 选择国码
        findViewById<CustomTextView>(R.id.country_code_name).setOnClickListener { onCountryClick(it) }

        // 选择服务器
        findViewById<LinearLayout>(R.id.beep_choose_server_layout).setOnClickListener { onChooseServerClick(it) }

        // 获得手机验证码
        findViewById<CustomTextView>(R.id.get_code).setOnClickListener { onGetCodeClick(it) }

        //提交密码
        findViewById<CustomTextView>(R.id.confirm_btn).setOnClickListener { onSubmitClick(it) }
        // 给密码增加小眼睛
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.new_pwd_1), findViewById<ImageView>(R.id.displayHideSwitchS))
        // The confirmation field gets the same show/hide toggle as the first password field, each
        // with its own switch image.
        AKTools.addClickListenerForPasswordSwitch(
            findViewById<ClearEditText>(R.id.new_pwd_2),
            findViewById<ImageView>(R.id.displayHideSwitchC)
        )

        // Shows the country code stored in AppConfigManager before any input, so a previous choice
        // is visible as soon as the screen opens.
        showCountryName()

        // The caller may prefill the phone number through the "phone" extra; if it is missing, the
        // field stays empty.
        val phoneInput = intent.getStringExtra("phone")
        findViewById<ClearEditText>(R.id.phone_input).setText(phoneInput)
        // The text is set before any watcher is attached, so the get-code state for a prefilled
        // number has to be set here by hand.
        changeCodeBtnColor(findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty())
        findViewById<ClearEditText>(R.id.phone_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    // Confirm is enabled only when all four fields are non-empty and reset data
                    // from a successful code request is stored. The check is on untrimmed text, so
                    // a field holding only spaces passes here but is still rejected by checkData
                    // at submit time.
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.code_Input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_1).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_2).text.isNotEmpty() && AppConfigManager.getInstance().getmReqsetPwdData() != null
                    changeBtnColor()
                    // While a countdown runs, countdownSeconds is below 60 and the disposable is
                    // live, so typing cannot re-enable get-code or overwrite the remaining-seconds
                    // label.
                    if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                        // 获取验证码按钮状态
                        changeCodeBtnColor(findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty())
                    }
                }
            }
        })
        // Same enable rule as the phone watcher; any change to the rule must be made in all four
        // watchers to keep them consistent.
        findViewById<ClearEditText>(R.id.code_Input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.code_Input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_1).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_2).text.isNotEmpty() && AppConfigManager.getInstance().getmReqsetPwdData() != null
                    changeBtnColor()
                    if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                        // 获取验证码按钮状态
                        changeCodeBtnColor(findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty())
                    }
                }
            }
        })
        // The confirmation field uses the identical rule, so editing either password field
        // re-evaluates the whole form.
        findViewById<ClearEditText>(R.id.new_pwd_2).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.code_Input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_1).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_2).text.isNotEmpty() && AppConfigManager.getInstance().getmReqsetPwdData() != null
                    changeBtnColor()
                    if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                        // 获取验证码按钮状态
                        changeCodeBtnColor(findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty())
                    }
                }
            }
        })
        // The first password field repeats the rule, so any of the four fields can enable or
        // disable confirm.
        findViewById<ClearEditText>(R.id.new_pwd_1).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.code_Input).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_1).text.isNotEmpty() && findViewById<ClearEditText>(R.id.new_pwd_2).text.isNotEmpty() && AppConfigManager.getInstance().getmReqsetPwdData() != null
                    changeBtnColor()
                    if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                        // 获取验证码按钮状态
                        changeCodeBtnColor(findViewById<ClearEditText>(R.id.phone_input).text.isNotEmpty())
                    }
                }
            }
        })
    }


    override fun onDestroy() {
        // Stops the countdown so its main-thread ticks cannot update views of a destroyed
        // activity.
        countdownDisposable?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Server name and logo are re-read on every resume, so a server picked in the chooser
        // started from this screen shows when the user comes back. If no server is stored, the
        // layout's defaults stay.
        val serverInfo = AppConfigManager.getInstance().getServer()
        if (serverInfo != null) {
            findViewById<CustomTextView>(R.id.server_name_txt).text = serverInfo.getEnterpriseId()
            Log.i("AddBoxActivity", "serverInfo.enterpriseLogo ${serverInfo.getEnterpriseLogo()}")
            GlideImageManager.getInstance().displayLogoImage(
                serverInfo.getEnterpriseLogo(),
                R.drawable.ic_default_server, findViewById<RoundImageView>(R.id.server_name_img)
            )
        }
    }


    fun changeBtnColor() {
    }

    /**
     * Enables or disables get-code and, when timetip is non-empty, replaces its label. Passing
     * only a boolean keeps the current label, for example the remaining seconds. Example: (false,
     * "42") disables the button and shows 42.
     */
    fun changeCodeBtnColor(isenabled: Boolean, timetip: String = "") {
        val getCodeBtn = findViewById<CustomTextView>(R.id.get_code)
        if (getCodeBtn.isEnabled != isenabled) {
            getCodeBtn.isEnabled = isenabled
        }
        if (timetip.isNotEmpty()) {
            getCodeBtn.text = timetip
        }
    }

    /**
     * Returns true when submission must be blocked: no stored reqId, or any field empty after
     * trimming. Example: a code field of "  " trims to empty and blocks. No message is shown for
     * these cases.
     */
    fun checkData(): Boolean {
        val reqId = AppConfigManager.getInstance().getmReqsetPwdData()?.reqId
        if (reqId.isNullOrEmpty()) {
            return true
        }
        if (findViewById<ClearEditText>(R.id.phone_input).text.trim()
                .isEmpty()
        ) {
            return true
        }
        if (findViewById<ClearEditText>(R.id.code_Input).text.trim()
                .isEmpty()
        ) {
            return true
        }
        if (findViewById<ClearEditText>(R.id.new_pwd_1).text.trim()
                .isEmpty()
        ) {
            return true
        }
        if (findViewById<ClearEditText>(R.id.new_pwd_2).text.trim()
                .isEmpty()
        ) {
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK result with request code 25 and non-null data is handled. Name and
        // region may be null and are stored as received; nothing changes without countryNumber.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            val countryNumber = data.getStringExtra("countryNumber")
            val countryName = data.getStringExtra("countryName")
            val countryRegion = data.getStringExtra("countryRegion")
            if (countryNumber != null) {
                Log.d("xyzcode", countryNumber)
                AppConfigManager.getInstance().setCountryDate(countryNumber, countryName, countryRegion)
                showCountryName()
            }
        }
    }

    fun showCountryName() {
        GardeRexUtils.showCountryName(findViewById<CustomTextView>(R.id.country_code_name), null)
    }

    /**
     * Shows a confirm dialog whose positive button runs onRestartClick, which kills the process,
     * and whose negative button only closes the dialog.
     */
    fun quiteFeedbackRestart() {
        this.getIBaseActivity().showAlertDialog(
            ResourceUtils.getString(this.context, R.string.feedback_restart),
            ResourceUtils.getString(this.context, R.string.know),
            ResourceUtils.getString(this.context, R.string.cancel),
            { v: View -> onRestartClick(v) },
            { v: View -> onCancelRestartClick(v) })
    }

    private fun onCountryClick(view: View) {
        GardeRexUtils.startSelectCountry(this)
    }

    private fun onChooseServerClick(view: View) {
        // A session logged in through feedback on an app that already had a login cannot switch
        // servers in place, so the user is offered the restart flow instead of the chooser.
        if (AppConfigManager.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
            quiteFeedbackRestart()
        } else {
            GardeRexUtils.startChooseEnterpriseActivity(this, "scan_server")
        }
    }

    /**
     * getPhoneNumber returns an empty string for invalid input, and requestSmsCode then only logs,
     * so no request is sent.
     */
    private fun onGetCodeClick(view: View) {
        val phone = getPhoneNumber()
        requestSmsCode(phone)
    }

    /**
     * Validation runs in order: missing data or reqId, then password match and strength. Each
     * failed step returns before any network call.
     */
    fun submitFun() {
        if (checkData()) {
            return
        }
        if (!isPasswordValid()) {
            return
        }
        // Confirm stays disabled while the request runs, to block a second submission; both
        // subscriber callbacks re-enable it.
        findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = false
        changeBtnColor()
        // No null check is needed here because checkData has just confirmed that the stored data
        // has a non-empty reqId.
        val reqId = AppConfigManager.getInstance().getmReqsetPwdData().reqId
        AppConfigManager.getInstance()
            .verifySMSCodeForResetPwd(
                reqId,
                findViewById<ClearEditText>(R.id.code_Input).getText().toString().trim()
            )
            .subscribeOn(Schedulers.io())
            .flatMap(Function<ResetPwdData, Publisher<ResetPwdData>> { data ->
                Log.i("AddBoxActivity", "submitFun check code result is ${JSON.toJSONString(data)}")
                // Only verification code 0 moves on to the reset call with the trimmed first
                // password. Any other result is passed downstream unchanged, so the subscriber
                // shows the verification's own description.
                if (data.getReturnCode() == 0) {
                    val newpassWord = findViewById<ClearEditText>(R.id.new_pwd_1).getText().toString().trim()
                    return@Function AppConfigManager.getInstance().doResetPwd(reqId, newpassWord)
                } else {
                    return@Function Flowable.just(data)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(this.bindAutoDispose())
            .subscribe(
                { data ->
                    Log.i("AddBoxActivity", "submitFun set pwd result is ${JSON.toJSONString(data)}")
                    getIBaseActivity().dismissPGDialog()
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = true
                    changeBtnColor()
                    // A non-zero code from either stage is shown as a toast with its description;
                    // code 0 means the reset succeeded, so the success toast is sent and the
                    // screen closes.
                    if (data.getReturnCode() != 0) {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(data.description))
                    } else {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.bonchat_reset_pwd_success)))
                        finish()
                    }
                },
                { e ->
                    getIBaseActivity().dismissPGDialog()
                    // On a network or stream error, confirm is re-enabled so the user can retry,
                    // and a generic failure toast replaces the server message.
                    findViewById<CustomTextView>(R.id.confirm_btn).isEnabled = true
                    changeBtnColor()
                    GardeRexUtils.logException(e)
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.net_err_op_failed)))
                })
    }

    private fun startCountdown() {
        // Each start begins from the full 60 seconds, whatever state an earlier countdown left
        // behind.
        countdownSeconds = 60
        changeCodeBtnColor(false)
        // Each tick decrements countdownSeconds on the main thread. The first value shown is
        // 59, and the countdown ends when it reaches 0, after 60 steps.
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                // Each interval value sleeps one second on an io thread before reaching the main
                // thread, so the first decrement arrives about a second after the start rather
                // than at once.
                Thread.sleep(1000)
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ ->
                val integer = --countdownSeconds
                // At zero, get-code is re-enabled with the send-again label, and resetCountdown
                // disposes this subscription and restores 60, which the watchers read as idle.
                if (integer == 0) {
                    val sendsmsText = ResourceUtils.getString(context, R.string.bonchat_register_send_sms_again)
                    changeCodeBtnColor(true, sendsmsText)
                    resetCountdown(true)
                } else {
                    // While counting, the button stays disabled and its label shows the remaining
                    // seconds.
                    changeCodeBtnColor(false,integer.toString())
                }
            }
    }

    private fun getPhoneNumber(): String {
        // Spaces are removed after trimming, so "138 0013 8000" becomes an 11-character number
        // before the length checks.
        var phone = findViewById<ClearEditText>(R.id.phone_input).getText().toString().trim()
        phone = phone.replace(" ", "")
        // The length must be 4 to 15 characters after removing spaces; for example, 3 or 16
        // characters shows the phone alert and returns an empty string.
        if (phone.length < 4 || phone.length > 15) {
            EventBusUtils.sendEvent(
                ToastEvents.newToastEvent(
                    ResourceUtils.getString(
                        this.context,
                        R.string.phone_input_alert
                    )
                )
            )
            return ""
        }
        val ccode = AppConfigManager.getInstance().getCountryCode()
        // A further length check for the stored country code; any non-empty message counts as
        // invalid and returns an empty string without a toast here.
        val alertMsg = GardeRexUtils.isValidPhoneNumberLength(ccode, phone, true)
        if (alertMsg.isNotEmpty()) {
            return ""
        }
        // The returned value combines the country code with the number, and that combined form is
        // what requestSmsCode sends and stores.
        phone = GardeRexUtils.getWholePhone(ccode, phone)
        return phone
    }

    private fun isPasswordValid(): Boolean {
        // The two passwords are compared after trimming, so leading or trailing spaces in either
        // field do not count as a mismatch.
        if (findViewById<ClearEditText>(R.id.new_pwd_1).text.toString().trim() != findViewById<ClearEditText>(
                R.id.new_pwd_2
            ).text.toString().trim()
        ) {
            Log.i("AddBoxActivity", "password is different")
            EventBusUtils.sendEvent(
                ToastEvents.newToastEvent(
                    ResourceUtils.getString(
                        this.context,
                        R.string.twice_password_is_different
                    )
                )
            )

            return false
        }
        val pwd = findViewById<ClearEditText>(R.id.new_pwd_1).text.toString().trim()
        // A positive result is treated as a string resource describing the failure. That reason
        // only goes to the log, while the user sees one fixed hint.
        val res = AKTools.checkAKPwd(pwd)
        if (res > 0) {
            Log.w("AddBoxActivity", "check password filed:" + getString(res))
            EventBusUtils.sendEvent(
                ToastEvents.newToastEvent(
                    ResourceUtils.getString(
                        this.context,
                        R.string.boxtalk_chech_phone_hint
                    )
                )
            )
            return false
        }
        return true
    }

    private fun requestSmsCode(phone: String) {
        if (phone.isNotEmpty()) {
            // The progress dialog is shown before the request and dismissed first in both
            // callbacks.
            this.getIBaseActivity().showPGDialog(R.string.please_wait)
            AppConfigManager.getInstance().getRequestAndSMSCodeForResetPwd(phone, smsSendCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(this.bindAutoDispose())
                .subscribe(
                    { data ->
                        this.getIBaseActivity().dismissPGDialog()
                        if (data.getReturnCode() == 0) {
                            // The reset data is stored with the phone number attached; this stored
                            // object is what the confirm-enable rule and checkData test for.
                            data.phone = phone
                            AppConfigManager.getInstance().setmReqsetPwdData(data)
                            if (AppConfigManager.isSupportSmsService()) {
                                // Any running countdown is disposed first, without changing the
                                // label, so two interval streams never decrement the same counter.
                                resetCountdown(false)
                                startCountdown()
                                changeCodeBtnColor(false)
                            } else {
                                Log.d("AddBoxActivity", "dont support register")
                            }
                        } else {
                            // This one description is mapped to a localized message; every other
                            // server description is shown as received.
                            if (data.getDescription() == "sign_up_user_exist") {
                                EventBusUtils.sendEvent(
                                    ToastEvents.newToastEvent(
                                        ResourceUtils.getString(
                                            this.context,
                                            R.string.message_existed_username
                                        )
                                    )
                                )
                            } else {
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(data.getDescription()))
                            }
                        }
                    },
                    { e ->
                        GardeRexUtils.logException(e)
                        smsSendCount++
                        this.getIBaseActivity().dismissPGDialog()
                        EventBusUtils.sendEvent(
                            ToastEvents.newToastEvent(
                                ResourceUtils.getString(
                                    this.context,
                                    R.string.net_err_op_failed
                                )
                            )
                        )
                        // After a failed request, get-code is enabled again so the user can retry
                        // right away.
                        changeCodeBtnColor(true)
                    })
        } else {
            Log.i("AddBoxActivity", "phone is empty")
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onBeepSettingClick(view: View) {
        startActivity(Intent(this, BeepSettingActivity::class.java))
    }


    private fun onSubmitClick(view: View) {
        submitFun()
    }

    private fun onRestartClick(view: View) {
        val configManager = AppConfigManager.getInstance()
        // Stored passwords are cleared and feedback login is turned off, then saved before the
        // process is killed, since anything not saved is lost with the process.
        configManager.setPassword(null);
        configManager.setEncryptedPassword(null);
        configManager.setLoginByFeedBack(false, true);
        configManager.saveLoginConfig(false)
        this.getIBaseActivity().dismissAlertDialog()
        // The launcher intent for this package is started with CLEAR_TOP, the badge is cleared,
        // and the current process kills itself.
        val mStartActivity = packageManager.getLaunchIntentForPackage(packageName)
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mStartActivity)
        } else {
            Log.e("AddBoxActivity", "restart failed")
        }
        BadgeManager.getSingleton().clearBadge(context)
        val pid = Process.myPid()
        Process.killProcess(pid)
    }

    private fun onCancelRestartClick(view: View) {
        this.getIBaseActivity().dismissAlertDialog()
    }

    /**
     * With clearInput true, get-code is re-enabled with the send-again label; with false, the
     * label and enabled state are left to the caller. Either way, countdownSeconds returns to 60.
     */
    private fun resetCountdown(clearInput: Boolean) {
        countdownDisposable?.dispose()
        if (clearInput) {
            val sendsmsText = ResourceUtils.getString(context, R.string.bonchat_register_send_sms_again)
            changeCodeBtnColor(true, sendsmsText)
        }
        countdownSeconds = 60
    }
}
