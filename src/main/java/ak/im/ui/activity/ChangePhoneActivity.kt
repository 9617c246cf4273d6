/*
 * Runs the screen where the current user replaces their phone number with a new one confirmed by
 * an SMS code. The user picks a country, types the number and asks for a code. requestChangePhone
 * returns a reqId and, on success, starts a 60-second countdown that keeps the code button
 * disabled. Verifying then sends that reqId, the typed code and the number through changePhone;
 * success saves the chosen country and posts a CloseEvent that this screen also receives, which
 * finishes it. Local checks and server errors report through showError, while IQException failures
 * go to GardeRexUtils.handleIQException.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import ak.im.module.AKTextInputFilter
import ak.im.module.IQException
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.CloseEvent
import rx.RxObserver
import views.gone
import views.invisible

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.asim.protobuf.Garderex

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangePhoneActivity : SlideBaseActivity() {

    private var titleTextView: TextView? = null
    private var countryTextView: TextView? = null
    private lateinit var errorHintTextView: TextView
    /**
     * countryNumber, countryName and countryRegion hold the selection passed back into the country
     * picker, while countryCode and the config* fields are what the change request uses and what
     * gets saved after success.
     */
    private var countryNumber = ""
    private var countryName = ""
    private var countryRegion = ""
    private lateinit var configCountryName: String
    private lateinit var configCountryRegion: String
    private lateinit var token: String
    private lateinit var countryCode: String
    /**
     * Set while the countdown runs and cleared when it reaches zero.
     */
    private var timerRunning: Boolean = false
    private lateinit var reqId: String
    private lateinit var smsEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var getSmsCodeTextView: TextView
    private var otherOpImageView: ImageView? = null
    /**
     * Length of the resend countdown in seconds; startCountdown counts from this value minus one
     * down to zero.
     */
    private val timeoutSeconds: Long = 60


    /**
     * Runs on the main thread for each countdown tick: zero re-enables the button with its normal
     * label, and any other value keeps it disabled and shows the seconds left.
     */
    fun setTimerContent(time: Long) {
        if (time == 0L) {
            getSmsCodeTextView.isEnabled = true
            getSmsCodeTextView.text = ResourceUtils.getString(
                    context,
                    R.string.get_verify_code
            )
            timerRunning = false
        } else {
            getSmsCodeTextView.isEnabled = false
            timerRunning = true
            getSmsCodeTextView.text = ResourceUtils.getString(
                    context,
                    R.string.get_sms_again,
                    time
            )
        }
    }

    /**
     * Builds the number sent with the code request: leading zeros are stripped, then China keeps
     * the bare national number and other countries get it combined with the country code by
     * getWholePhone. Blank input gives an empty string, which callers reject.
     */
    private fun getPhone(): String {
        val phone = AKTools.removeLeadingZeros(phoneEditText.text.toString().trim())
        return if (GardeRexUtils.isChina(countryCode)) {
            phone
        } else {
            GardeRexUtils.getWholePhone(countryCode, phone)
        }
    }

    /**
     * getSMSCodeFromServer refuses to request a code when the built number equals the current
     * user's securityPhone.
     */
    private fun isSamePhoneAsSecurity(): Boolean {
        return UserManager.getInstance().getUserMe().securityPhone == getPhone()
    }

    private fun getSmsCode(): String {
        return smsEditText.text.toString().trim()
    }

    /**
     * Chooses whether the country picker opens in partial mode; with no server config it falls
     * back to false.
     */
    private fun isPartialCountryList(): Boolean {
        return if (AppConfigManager.getInstance().server != null) {
            AppConfigManager.getInstance().server.allow_cc_list_type == "partial"
        } else {
            false
        }
    }

    /**
     * Shows the message both as a toast and in the hint line, which starts invisible and stays
     * visible after the first error.
     */
    private fun showError(error: String) {
        iBaseActivity.showToast(error)
        errorHintTextView.text = error
        errorHintTextView.visibility = View.VISIBLE
    }

    private fun startCountdown() {
        // The earlier countdown is disposed before timerObserver is subscribed again.
        timerObserver.dispose()
        timerRunning = true
        // intervalRange(0, 60, 0, 1s) emits 0 through 59, starting at once; the map turns these
        // into 59, 58, … 0, so the last tick re-enables the button after about a minute.
        Observable.intervalRange(0, timeoutSeconds, 0, 1, TimeUnit.SECONDS)
                .map { timeoutSeconds - it - 1 }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerObserver)
    }

    /**
     * Bound to the verify action and to the keyboard's done key. Checks run in order (number,
     * code, token, reqId), and the first failure shows its message and stops.
     */
    fun doVerify(v: View) {
        val phone = getPhone()
        val smsCode = getSmsCode()
        if (TextUtils.isEmpty(phone)) {
            val error = ResourceUtils.getString(context, R.string.phone_code_empty_hint)
            showError(error)
            return
        }
        if (TextUtils.isEmpty(smsCode)) {
            val error = ResourceUtils.getString(context, R.string.sms_code_empty_hint)
            showError(error)
            return
        }
        if (TextUtils.isEmpty(token)) {
            val error = ResourceUtils.getString(context, R.string.error_sms_code_input_again)
            showError(error)
            return
        }
        // reqId holds a usable value only once a code request has answered, so this blocks verifying
        // before any code was asked for or after the request failed.
        if (!this::reqId.isInitialized || reqId.isEmpty()) {
            val error = ResourceUtils.getString(context, R.string.pls_get_sms_ver_code)
            showError(error)
            return
        }
        // The progress dialog is dismissed in both onChangePhoneResponse and onChangePhoneError.
        iBaseActivity.showPGDialog(R.string.verifying)
        // changePhone receives the raw trimmed input rather than getPhone's result, with
        // configCountryRegion and countryCode passed alongside it.
        AppConfigManager.getInstance().changePhone(reqId, smsCode, phoneEditText.text.toString().trim(), configCountryRegion, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it -> onChangePhoneResponse(it) }, {
                    onChangePhoneError(it)
                })
    }

    @SuppressLint("CheckResult")
    fun getSMSCodeFromServer(view: View) {
        val phone = getPhone()
        if (TextUtils.isEmpty(phone)) {
            val error = ResourceUtils.getString(view.context, R.string.phone_code_empty_hint)
            showError(error)
            return
        }
        val validError = GardeRexUtils.isValidPhoneNumberLength(countryCode, phoneEditText.text.toString().trim(), false)
        if (validError.isNotEmpty()) {
            showError(validError)
            return
        }
        if (isSamePhoneAsSecurity()) {
            val error = ResourceUtils.getString(view.context, R.string.user_phone_same_with_security_phone)
            showError(error)
            return
        }

        // This range check counts the raw trimmed input before leading zeros are removed. For
        // example, "0123" passes with length 4, while "123" shows phone_input_alert.
        val length = phoneEditText.text.toString().trim().length
        if (length in 4..15) {
            // The button stays disabled while the request is in flight; both the response and
            // error handlers enable it again.
            getSmsCodeTextView.isEnabled = false
            AppConfigManager.getInstance().requestChangePhone(phone, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ it -> onRequestChangePhoneResponse(it) }, {
                        onRequestChangePhoneError(it)
                    })
        } else {
            val error = ResourceUtils.getString(view.context, R.string.phone_input_alert)
            showError(error)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 25: country selection request
            if (requestCode == 25) {
                if (data == null) {
                    Log.w("ChangePhoneActivity", "null data-country-select")
                    return
                }
                // Missing extras become empty strings, so a result without a country number leaves
                // countryCode empty.
                val countryName = data.getStringExtra("countryName")?:""
                val countryNumber = data.getStringExtra("countryNumber")?:""
                val countryRegion = data.getStringExtra("countryRegion")?:""
                // The picked values fill both field sets: countryCode and the config* fields for
                // the request and the save, and the plain fields to reopen the picker on this
                // selection.
                countryCode = countryNumber
                configCountryName = countryName
                configCountryRegion = countryRegion
                countryTextView?.text =
                    ResourceUtils.getString(context, R.string.country_code_format, countryName, countryNumber)
                this.countryName = countryName
                this.countryNumber = countryNumber
                this.countryRegion = countryRegion
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before the content view is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // A missing token_key extra leaves token empty, and doVerify later rejects that with
        // error_sms_code_input_again.
        val data = intent.getStringExtra("token_key")
        token = data ?: ""
        setContentView(R.layout.activity_change_phone)
        titleTextView = find(this@ChangePhoneActivity, R.id.tv_title_back)

        countryTextView = find(this@ChangePhoneActivity, R.id.tv_country)
        phoneEditText = find(this@ChangePhoneActivity, R.id.et_phone)
        errorHintTextView = find(this@ChangePhoneActivity, R.id.tv_error_hint)
        smsEditText = find(this@ChangePhoneActivity, R.id.et_sms_code)
        getSmsCodeTextView = find(this@ChangePhoneActivity, R.id.tv_sms_code)
        otherOpImageView = find(this@ChangePhoneActivity, R.id.iv_other_op)
        otherOpImageView?.gone()
        errorHintTextView.invisible()
        countryCode = AppConfigManager.getInstance().countryCode
        // Name and region come from AppConfigManager, falling back to getCountryDate(countryCode)
        // entries 0 and 2 when the stored values are null or empty.
        val countryName = if (AppConfigManager.getInstance().countryName.isNullOrEmpty())
            AKApplication.getCountryDate(countryCode)[0]
        else AppConfigManager.getInstance().countryName
        val countryRegion = if (AppConfigManager.getInstance().countryRegion.isNullOrEmpty())
            AKApplication.getCountryDate(countryCode)[2]
        else AppConfigManager.getInstance().countryRegion

        this.countryNumber = countryCode
        this.countryName = countryName!!
        this.countryRegion = countryRegion!!
        this.configCountryRegion = countryRegion
        // This takes the shown name, which may have come from the getCountryDate fallback.
        this.configCountryName = countryName!!
        countryTextView?.text = ResourceUtils.getString(countryTextView!!.context, R.string.country_code_format, countryName, countryCode)
        countryTextView?.setOnClickListener {
            openCountrySelect(it)
        }
        titleTextView?.text = ResourceUtils.getString(context, R.string.change_phone)
        titleTextView?.setOnClickListener { onBackClick(it) }
        // The code field accepts only what numberFilter lets through, capped at six characters.
        smsEditText.filters = arrayOf(AKTextInputFilter.numberFilter(), InputFilter.LengthFilter(6))
        smsEditText.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
        // Registered here and unregistered in onDestroy, so CloseEvent reaches this activity for
        // its whole life.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: CloseEvent) {
        finish()
    }

    private fun openCountrySelect(view: View) {
        GardeRexUtils.startSelectCountry(this, countryNumber, countryName, isPartialCountryList())
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the done action triggers verification and is consumed; other actions return false
        // so default handling continues.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            doVerify(view)
            true
        } else {
            false
        }
    }

    /**
     * A single shared observer receives every countdown tick and forwards it to setTimerContent.
     */
    private var timerObserver = object : RxObserver<Long>() {
        override fun onNext(time: Long) {
            setTimerContent(time)
        }
    }

    private fun onRequestChangePhoneResponse(ppcrs: Garderex.PhoneNumberChangeReqResponse) {
        val res = ppcrs.result
        // reqId is stored before the result code is checked, so even a rejected request replaces
        // the earlier id.
        reqId = ppcrs.reqid
        getSmsCodeTextView.isEnabled = true
        // Only return code 0 starts the countdown. 100102 shows a toast and closes the screen, and
        // any other code shows the server's description.
        if (res.returnCode == 0) {
            startCountdown()
        } else if(res.returnCode == 100102){
            //请重新输入登录密码
            iBaseActivity.showToast(R.string.input_login_password_again)
            this.finish()
        }else {
            val error = res.description!!
            showError(error)
        }
    }

    private fun onRequestChangePhoneError(ex: Throwable) {
        // Clearing reqId makes doVerify ask for a new code instead of sending the id from an
        // earlier request.
        reqId = ""
        getSmsCodeTextView.isEnabled = true
        if (ex is IQException) {
            GardeRexUtils.handleIQException(ex)
        } else {
            showError(ex.message ?: ex.toString())
        }
    }

    private fun onChangePhoneResponse(pcs: Garderex.PhoneNumberChangeSubResponse) {
        val res = pcs.result
        iBaseActivity.dismissPGDialog()
        if (res.returnCode == 0) {
            // The chosen country is saved to AppConfigManager before CloseEvent is posted; a
            // non-zero code keeps the screen open with the description shown.
            AppConfigManager.getInstance().setCountryDate(countryCode, configCountryName, configCountryRegion)
            EventBusUtils.sendEvent(CloseEvent())
        } else {
            val error = res.description!!
            showError(error)
        }
    }

    private fun onChangePhoneError(ex: Throwable) {
        // Unlike the request error path, this leaves reqId unchanged, so the user can retry
        // verifying against the same code request.
        iBaseActivity.dismissPGDialog()
        if (ex is IQException) {
            GardeRexUtils.handleIQException(ex)
        } else {
            showError(ex.message ?: ex.toString())
        }
    }

    companion object
}
