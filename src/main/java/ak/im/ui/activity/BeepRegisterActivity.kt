/*
 * Runs a phone-number sign-up screen. It checks the entered number against the configured country
 * code, then asks AppConfigManager for a sign-up request id, which sends an SMS code. It then
 * submits the typed code with that request id and opens BeepInputDataActivity on success.
 * AppConfigManager holds the state shared across these steps (country, server, reqSignUpResult),
 * while fields here track the countdown, hadGetCode and hadResult. A 60-second countdown disables
 * the get-code button after a successful request, and listeners on both inputs and both privacy
 * boxes keep the continue button's state and color in step. onResume refreshes the selected
 * server, which both requests need.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BeepInputDataActivity
import app.im.BeepSettingActivity
import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.RequestSignUpResult
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.EventMessage
import app.event.PolicyLinkClickedEvent
import app.event.UserInputEvent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import api.ApiResponse
import views.gone
import views.visible

class BeepRegisterActivity : ForbiddenBackActivity() {

    /**
     * Seconds left on the resend countdown; 60 also acts as the idle value that the text watcher
     * checks before it touches the get-code button.
     */
    private var countdownSeconds = 60

    /**
     * Name of the server last drawn by refreshServerInfo; only a different enterpriseName causes
     * the logo and label to be redrawn.
     */
    private var enterpriseName = ""

    /**
     * Subscription of the running countdown, disposed by stopCountdown and onDestroy; null or
     * disposed means no countdown is running.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * True while a countdown runs; together with hadResult it makes shouldInterceptBack return
     * true.
     */
    var hadGetCode = false

    /**
     * Set by refreshServerInfo; requestVerifyCode and verifySmsCode both stop with a "choose a
     * server" error while it is false.
     */
    var hasServer = false

    /**
     * Passed to getRequestIdBeforeSign and raised only in that request's error callback, so a
     * retry after a failure carries a higher count.
     */
    var smsSendCount = 0

    /**
     * Becomes true after the first successful code request and is not reset in this class, so
     * later back presses go to onBackIntercepted.
     */
    var hadResult = false

    /**
     * Country code, name and region stored by onActivityResult only when isCountryFixed is true;
     * the get-code click then applies them to AppConfigManager.
     */
    val tempCountryDate = arrayOf("", "", "")

    /**
     * 获取输入的电话号码
     */
    private fun getInputPhone(): String {
        // Clears the previous phone error before validating, so no stale message remains when the
        // number passes. Every failure returns "", which callers treat as the signal to stop.
        findViewById<CustomTextView>(R.id.error_code_phone).text = ""
        // Spaces inside the number are removed as well as at the ends, e.g. " 138 0013 8000 "
        // becomes "13800138000", which is 11 characters.
        val phoneNumber = findViewById<ClearEditText>(R.id.accountInput).text.toString().trim()
            .replace(" ", "")

        val countryCode = AppConfigManager.getInstance().countryCode
        if (phoneNumber.isEmpty()) {
            findViewById<CustomTextView>(R.id.error_code_phone).text =
                ResourceUtils.getString(context, R.string.phone_should_not_be_null)
            return ""
        }
        // The length rule applies only when isChina reports true for the country code; other
        // countries accept any non-empty number.
        if (GardeRexUtils.isChina(countryCode) && phoneNumber.length != 11) {
            findViewById<CustomTextView>(R.id.error_code_phone).text =
                ResourceUtils.getString(context, R.string.illegal_phone_number)
            return ""
        }
        // Leading zeros are removed before getWholePhone combines the number with the country
        // code.
        return GardeRexUtils.getWholePhone(
            countryCode,
            AKTools.removeLeadingZeros(phoneNumber)
        )
    }

    /**
     * True only when the country code is "1" and at least one of the two privacy boxes is
     * unchecked; for any other code the first test already makes it false.
     */
    private fun isPrivacyUnchecked(): Boolean {
        return AppConfigManager.getInstance().countryCode == "1" &&
            (!findViewById<CheckBox>(R.id.check_privacy).isChecked
                || !findViewById<CheckBox>(R.id.check_privacy_b).isChecked)
    }

    /**
     * 请求获取验证码
     */
    private fun requestVerifyCode(phoneNumber: String, listen: Boolean = true) {

        if (!hasServer) {
            findViewById<CustomTextView>(R.id.error_code_phone).text =
                ResourceUtils.getString(context, R.string.pls_choose_a_server)
            return
        }

        findViewById<CustomTextView>(R.id.error_code_phone).text = ""
        findViewById<View>(R.id.errorPhone).setBackgroundResource(R.color.gray_d8)

        getIBaseActivity().showPGDialog(R.string.please_wait)
        // The request id is fetched inside the callback given to getServer for the current
        // serverId, so it starts only once that callback runs.
        AKCDiscoverManager.getInstance().getServer(
            AppConfigManager.getInstance().serverId, 2, {

                // Sends the whole phone number, the send count and the local digits with spaces
                // removed but leading zeros kept; the work runs on the io scheduler and results
                // arrive on the main thread.
                AppConfigManager.getInstance().getRequestIdBeforeSign(
                    phoneNumber, smsSendCount,
                    findViewById<ClearEditText>(R.id.accountInput).text.toString().trim()
                        .replace(" ", "")
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result: RequestSignUpResult ->

                        Log.i(TAG, "getcode result is " + JSON.toJSONString(result))
                        getIBaseActivity().dismissPGDialog()
                        // A returnCode of 0 means success. The result is stored with the phone
                        // attached, so verifySmsCode can read its reqId and isSubmitEnabled sees a
                        // non-null reqSignUpResult.
                        if (result.returnCode == 0) {
                            if (findViewById<CustomTextView>(R.id.change_sign_method).visibility != View.VISIBLE) {
                                findViewById<CustomTextView>(R.id.change_sign_method).visible()
                            }
                            result.phone = phoneNumber
                            AppConfigManager.getInstance().setReqSignUpResult(result)
                            hadResult = true
                            // The countdown restarts only when SMS service is supported;
                            // stopCountdown first disposes any running countdown so this restart
                            // does not leave a second interval ticking.
                            if (AppConfigManager.isSupportSmsService()) {
                                stopCountdown()
                                startCountdown()
                                changeCodeBtn(false, "")
                            } else {
                                Log.d(TAG, "dont support register")
                            }
                        } else {
                            // The description "sign_up_user_exist" maps to a localized message,
                            // and any other description is shown as received; both cases mark the
                            // phone field red.
                            if (result.description == "sign_up_user_exist") {
                                findViewById<CustomTextView>(R.id.error_code_phone).text =
                                    ResourceUtils.getString(
                                        context,
                                        R.string.message_existed_username
                                    )
                                findViewById<View>(R.id.errorPhone).setBackgroundResource(R.color.red_f4)
                            } else {
                                findViewById<CustomTextView>(R.id.error_code_phone).text =
                                    result.description
                                findViewById<View>(R.id.errorPhone).setBackgroundResource(R.color.red_f4)
                            }
                        }
                    }, { s: Throwable ->
                        GardeRexUtils.logException(s)
                        // Only the error path increments the count, and it re-enables the get-code
                        // button so the user can retry.
                        smsSendCount++
                        getIBaseActivity().dismissPGDialog()
                        changeCodeBtn(true, "")

                        findViewById<CustomTextView>(R.id.error_code_phone).text =
                            ResourceUtils.getString(context, R.string.net_err_op_failed)
                        findViewById<View>(R.id.errorPhone).setBackgroundResource(R.color.red_f4)
                    })
            }
        )
    }

    /**
     * The continue button is enabled only when both fields hold text, a code request succeeded
     * (reqSignUpResult set) and privacy consent is not missing. The continue click checks the same
     * conditions on its own.
     */
    private fun isSubmitEnabled(): Boolean {
        if (findViewById<ClearEditText>(R.id.accountInput).text.isEmpty() || findViewById<ClearEditText>(
                R.id.codeInput
            ).text.isEmpty()
        ) {
            return false
        }

        if (AppConfigManager.getInstance().reqSignUpResult == null) return false

        if (isPrivacyUnchecked()) return false

        return true
    }

    private fun openSettings(view: View) {
        startActivity(Intent(this, BeepSettingActivity::class.java))
    }

    /**
     * Resets the counter to 60 and disables the get-code button before subscribing; the interval
     * emits once at once and then every second.
     */
    fun startCountdown() {
        hadGetCode = true
        countdownSeconds = 60
        changeCodeBtn(false, "")
        countdownDisposable = Flowable
            .interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Decrements on the main thread and passes on the new value, so the first tick
                // shows 59 and the sixtieth tick yields 0.
                countdownSeconds--
                countdownSeconds
            }
            .subscribe {
                // At 0 the button is re-enabled with the get-verify-code text, and stopCountdown
                // disposes the subscription and sets the counter back to 60. Any other value keeps
                // the button disabled and shows the remaining seconds through get_sms_again.
                if (it == 0) {
                    // stop
                    val reGetText = ResourceUtils.getString(context, R.string.get_verify_code)
                    changeCodeBtn(true, reGetText)

                    val getCodeText = ResourceUtils.getString(context, R.string.get_verify_code)
                    stopCountdown(getCodeText)
                } else {
                    val text = ResourceUtils.getString(context, R.string.get_sms_again, it)
                    changeCodeBtn(false, text)
                }
            }
    }

    /**
     * Reads the server chosen in AppConfigManager; hasServer needs both a server object and a
     * non-empty serverId.
     */
    private fun refreshServerInfo() {
        val server = AppConfigManager.getInstance().server
        val serverId = AppConfigManager.getInstance().serverId

        hasServer = server != null && !serverId.isNullOrEmpty()
        if (!hasServer) {
            return
        }
        server?.let {
            // Redraws only when the enterprise name changed, so returning with the same server
            // leaves the views as they are.
            if (server.enterpriseName != enterpriseName) {
                GlideImageManager.getInstance()
                    .displayImage(
                        server.enterpriseLogo, R.drawable.ic_default_server,
                        findViewById(R.id.server_name_img)
                    )
                // The label prefers the userInput stored on the server, which the UserInputEvent
                // handler sets, and falls back to enterpriseId.
                findViewById<CustomTextView>(R.id.server_name_txt).text =
                    if (!AppConfigManager.getInstance().server.userInput.isNullOrEmpty()) {
                        AppConfigManager.getInstance().server.userInput
                    } else {
                        server.enterpriseId
                    }
                enterpriseName = server.enterpriseName
            }
        }
    }

    // The selected country is always applied directly instead of being kept in tempCountryDate
    private fun isCountryFixed(): Boolean {
        return false
    }

    // The privacy agreement check boxes are only shown for country code "1"
    private fun updatePrivacyBoxes(countryCode: String) {
        // For codes other than "1" the hidden boxes are also checked. For "1" both are shown
        // unchecked, so the user must tick them again after each change to that country.
        if (countryCode != "1") {
            findViewById<CheckBox>(R.id.check_privacy_b).gone()
            findViewById<CheckBox>(R.id.check_privacy_b).isChecked = true
            findViewById<CheckBox>(R.id.check_privacy).gone()
            findViewById<CheckBox>(R.id.check_privacy).isChecked = true
            findViewById<CustomTextView>(R.id.new_agree_privacy_txt_b).gone()
        } else {
            findViewById<CheckBox>(R.id.check_privacy_b).visible()
            findViewById<CheckBox>(R.id.check_privacy_b).isChecked = false
            findViewById<CheckBox>(R.id.check_privacy).visible()
            findViewById<CheckBox>(R.id.check_privacy).isChecked = false
            findViewById<CustomTextView>(R.id.new_agree_privacy_txt_b).visible()
        }
    }

    private fun initView() {
        findViewById<CustomTextView>(R.id.beep_set_btn).setOnClickListener {
            openSettings(it)
        }

        findViewById<CustomTextView>(R.id.change_sign_method).setOnClickListener {
            showChangeMethod()
        }

        findViewById<CustomTextView>(R.id.get_code).setOnClickListener {

            // While isCountryFixed returns false this block is skipped, because onActivityResult
            // has already written the chosen country to AppConfigManager.
            if (isCountryFixed()) {
                AppConfigManager.getInstance().setCountryDate(
                    tempCountryDate[0],
                    tempCountryDate[1],
                    tempCountryDate[2]
                )
            }

            // An empty result means validation failed and the error text is already shown.
            val phoneNumber = getInputPhone()
            if (phoneNumber.isNotEmpty()) {
                requestVerifyCode(phoneNumber)
            }
        }

        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener {
            val phoneNumber = getInputPhone()
            val verifyCode =
                findViewById<ClearEditText>(R.id.codeInput).text.toString().trim().toString()

            // These are the same guards as isSubmitEnabled, so an empty field, a missing code
            // request or missing privacy consent never reaches verifySmsCode.
            if (phoneNumber.isNotEmpty() && verifyCode.isNotEmpty() && AppConfigManager.getInstance().reqSignUpResult != null && !isPrivacyUnchecked()) {
                verifySmsCode(verifyCode)
            }

        }

        // One watcher serves both inputs, so an edit in either field re-evaluates the continue
        // button.
        val commonTextChanged = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null) {
                    return
                }
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled = isSubmitEnabled()
                changeBtnColor()

                // Touches the get-code button only when no countdown is active: the counter is at
                // 60 and the subscription is null or disposed. The button is then enabled whenever
                // the phone field has text.
                if (countdownSeconds == 60 && countdownDisposable?.isDisposed != false) {
                    changeCodeBtn(findViewById<ClearEditText>(R.id.accountInput).text.isNotEmpty(), "")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }

        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(commonTextChanged)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(commonTextChanged)
        findViewById<CheckBox>(R.id.check_privacy).setOnCheckedChangeListener { _, _ ->
            findViewById<CustomTextView>(R.id.sign_continue).isEnabled = isSubmitEnabled()
            changeBtnColor()
        }
        findViewById<CheckBox>(R.id.check_privacy_b).setOnCheckedChangeListener { _, _ ->
            findViewById<CustomTextView>(R.id.sign_continue).isEnabled = isSubmitEnabled()
            changeBtnColor()
        }

        // Behaves like the back arrow: it leaves directly until a code was requested, then defers
        // to onBackIntercepted.
        findViewById<CustomTextView>(R.id.has_account).setOnClickListener {
            if (!shouldInterceptBack())
                finish()
            else onBackIntercepted()
        }

        // Both links share one Intent; each click overwrites the "purpose" extra before starting
        // WebViewActivity.
        val intent = Intent(this, WebViewActivity::class.java)
        findViewById<CustomTextView>(R.id.tv_policy).setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.tv_privacy).setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            if (!shouldInterceptBack())
                finish()
            else onBackIntercepted()
        }
    }

    /**
     * Returns to the idle state by disposing the countdown, enabling the get-code button and
     * restoring the counter. An empty buttonText keeps the button's current label.
     */
    fun stopCountdown(buttonText: String = "") {
        hadGetCode = false
        countdownDisposable?.dispose()
        changeCodeBtn(true, buttonText)

        countdownSeconds = 60
    }

    /**
     * Sends the code with the reqId stored by a successful requestVerifyCode; the continue click
     * calls this only when reqSignUpResult is non-null.
     */
    private fun verifySmsCode(verifyCode: String) {

        if (!hasServer) {
            findViewById<CustomTextView>(R.id.error_code).text =
                ResourceUtils.getString(context, R.string.pls_choose_a_server)
            return
        }

        findViewById<CustomTextView>(R.id.error_code).text = ""
        findViewById<View>(R.id.errorCode).setBackgroundResource(R.color.gray_d8)

        getIBaseActivity().showPGDialog(R.string.please_wait)

        val signUpResult = AppConfigManager.getInstance().reqSignUpResult

        AppConfigManager.getInstance().verifySMSCodeForSignUp(
            signUpResult.reqId, verifyCode
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: ApiResponse ->
                getIBaseActivity().dismissPGDialog()
                // Continue is re-enabled in both outcomes so the user can submit again after an
                // error.
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                changeBtnColor()
                // On returnCode 0 this screen stays open beneath BeepInputDataActivity; any other
                // code shows the server's description and marks the code field red.
                if (response.returnCode == 0) {
                    Log.d(TAG, "check code success")

                    startActivity(Intent(this@BeepRegisterActivity, BeepInputDataActivity::class.java))
                } else {
                    findViewById<CustomTextView>(R.id.error_code).text = response.description
                    findViewById<View>(R.id.errorCode).setBackgroundResource(R.color.red_f4)
                }
            }, {
                GardeRexUtils.logException(it)
                getIBaseActivity().dismissPGDialog()
                findViewById<CustomTextView>(R.id.sign_continue).isEnabled = true
                changeBtnColor()
                findViewById<CustomTextView>(R.id.error_code).text =
                    ResourceUtils.getString(context, R.string.net_err_op_failed)
                findViewById<View>(R.id.errorCode).setBackgroundResource(R.color.red_f4)
            })
    }

    /**
     * Text color follows the enabled flag, white when enabled and gray otherwise, so it must be
     * called after each change to isEnabled.
     */
    fun changeBtnColor() {
        findViewById<CustomTextView>(R.id.sign_continue).setTextColor(
            if (findViewById<CustomTextView>(R.id.sign_continue).isEnabled) {
                ContextCompat.getColor(this, R.color.white)
            } else {
                ContextCompat.getColor(this, R.color.bonchat_enable_gray)
            }
        )
    }

    /**
     * Writes isEnabled only when it differs, and an empty txt keeps the current label; for
     * example, changeCodeBtn(false, "") disables the button without relabeling it.
     */
    fun changeCodeBtn(enable: Boolean, txt: String) {
        val bt = findViewById<CustomTextView>(R.id.get_code)
        if (bt.isEnabled != enable) {
            bt.isEnabled = enable
        }
        if (txt.isNotEmpty()) {
            bt.text = txt
        }
    }

    override fun finish() {
        super.finish()
        // Zero for both animations, so leaving this screen shows no transition.
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than OK are ignored. Request 8 is the email sign-up started from
        // showChangeMethod, and an OK result from it also closes this screen.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == 8) {
            finish()
        } else {
            // Other results are handled only for request 25 with data; its countryNumber,
            // countryName and countryRegion extras set the country.
            if (requestCode != 25 || data == null) {
                return
            }
            val countryCode = data.getStringExtra("countryNumber")
            val countryName = data.getStringExtra("countryName")
            val countryRegion = data.getStringExtra("countryRegion")

            Log.d("devcode", countryCode)
            if (countryCode != null) {
                Log.d("devcode", countryCode)

                // While isCountryFixed is false, the values go straight to AppConfigManager and
                // showCountryName receives null instead of tempCountryDate.
                if (isCountryFixed()) {
                    tempCountryDate[0] = countryCode
                    tempCountryDate[1] = countryName!!
                    tempCountryDate[2] = countryRegion!!
                } else {
                    AppConfigManager.getInstance()
                        .setCountryDate(countryCode, countryName, countryRegion)
                }
                GardeRexUtils.showCountryName(
                    findViewById<CustomTextView>(R.id.countryCodeTV),
                    if (isCountryFixed()) {
                        tempCountryDate
                    } else {
                        null
                    }
                )
                // The privacy boxes are reset for the new country, which also changes what
                // isPrivacyUnchecked returns.
                updatePrivacyBoxes(countryCode)
            }
        }
    }

    var privacyPopupwindow: PopupWindow? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_register)
        // Registration comes before the listeners are set up; onDestroy unregisters and disposes
        // the countdown.
        EventBusUtils.register(this)
        initView()
        setDrop(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownDisposable?.dispose()
        EventBusUtils.unregister(this)
    }

    /**
     * Any EventMessage closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: EventMessage) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a server picked in BeepSettingActivity updates the label and
        // hasServer when the user returns.
        refreshServerInfo()
    }

    override fun shouldInterceptBack(): Boolean {
        return hadGetCode || hadResult
    }

    /**
     * The dialog offers a switch to email sign-up. It passes the typed phone (spaces and leading
     * zeros removed) and the current country code, name and region, and request code 8 lets
     * onActivityResult close this screen on success.
     */
    fun showChangeMethod() {
        Log.i(TAG, "test")
        var dialog = Dialog(this)
        var contentView =
            layoutInflater.inflate(R.layout.change_verification_dialog, null)
        contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        contentView.findViewById<TextView>(R.id.to_email).setOnClickListener {
            dialog.dismiss()
            startActivityForResult(Intent(this, EmailRegisterActivity::class.java).apply {
                putExtra(
                    "phone",
                    AKTools.removeLeadingZeros(
                        findViewById<ClearEditText>(R.id.accountInput).text.toString().trim()
                            .replace(" ", "")
                    )
                )
                putExtra(
                    "country_data",
                    arrayOf(
                        AppConfigManager.getInstance().countryCode,
                        AppConfigManager.getInstance().countryName,
                        AppConfigManager.getInstance().countryRegion
                    )
                )
            }, 8)
        }
        dialog.setContentView(contentView)

        val window: Window? = dialog.getWindow()
        if (null != window) {
            window.setBackgroundDrawableResource(R.color.transparent_absolute)
            val metrics: DisplayMetrics = resources.getDisplayMetrics()
            // The dialog width is the screen width minus 15dp on each side; for example, 1080 px
            // at density 3 gives 1080 - 2*45 = 990 px, and the height wraps its content.
            val padding = (15 * metrics.density).toInt()
            val lp: WindowManager.LayoutParams = window.getAttributes()
            val width: Int = metrics.widthPixels - padding * 2
            val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.width = width //宽高可设置具体大小
            lp.height = height
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            window.setAttributes(lp)
        }

        dialog.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserInputEvent) {
        // Stores the input on the current server object; refreshServerInfo shows it as the label
        // only when the enterprise name has changed.
        AppConfigManager.getInstance().getServer().userInput = event.input
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PolicyLinkClickedEvent) {
        // Only the top activity handles the link, so other screens listening for the same event do
        // not open it as well.
        if (AKApplication.getTopActivity() != this) {
            return
        }
        val intent = Intent(ContextBroadcaster.get(), WebViewActivity::class.java)
        intent.putExtra("purpose", event.type)
        startActivity(intent)
    }

    companion object {
        private const val TAG = "BeepRegisterActivity"
    }
}
