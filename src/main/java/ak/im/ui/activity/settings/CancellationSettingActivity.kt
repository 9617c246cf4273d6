/*
 * Drives the account cancellation screen: it asks AppConfigManager whether a cancellation
 * application is pending and shows either the has_info panel with its reason and time or the
 * no_info form. In the form the user requests an SMS code, which stores the server's reqid and
 * starts a 60-second countdown on the send button, then submits that code with an optional reason.
 * A pending application can be withdrawn after an alert dialog confirms it. Every request runs on
 * the io scheduler and handles its result on the main thread, and a successful submit response
 * re-runs the status query. The countdown subscription is disposed on reset and in onDestroy.
 */
package ak.im.ui.activity.settings

import app.im.BroadcastActions
import app.im.R
import ak.im.module.AKTextLengthInputFilter
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.ResourceUtils
import ak.im.ui.activity.SwipeBackActivity
import im.ui.view.ContentEditText
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.smack.QueryCancelUserIQ
import views.gone
import views.visible

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ScrollView

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.concurrent.TimeUnit

class CancellationSettingActivity : SwipeBackActivity() {

    /**
     * Counts failed SMS code requests; getCode increments it in its error handler and it is never
     * reset in this class.
     */
    var smsSendCount = 0

    /**
     * Holds the running countdown subscription so resetCountdown and onDestroy can dispose it;
     * null until the first countdown starts.
     */
    private var countdownTimer: Disposable? = null

    /**
     * Request id returned by the SMS request; empty means no code has been requested, and
     * submitCancellation refuses to send while it is empty. It is cleared after a successful
     * submission, so the next submission needs a fresh code.
     */
    var reqid = ""


    /**
     * Seconds left before the send button is re-enabled; set to 60 at each start and decremented
     * only inside the countdown's map step.
     */
    private var countdown = 60
    /**
     * Each interval emission moves to the io scheduler, where map sleeps one second and then
     * decrements countdown, and the new value is shown on the main thread. Example: the first
     * emission at time 0 yields 59 after the sleep, so the label first shows the get_sms_again
     * text with 59; the sixtieth value is 0, which restores the label and re-enables the button.
     */
    private fun startCountdown() {
        countdown = 60
        findViewById<CustomTextView>(R.id.send_verification_code).isEnabled = false
        countdownTimer = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {
                    Thread.sleep(1000)
                    countdown--
                    countdown
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { u ->
                    if (u == null || u!= 0) {
                        findViewById<CustomTextView>(R.id.send_verification_code).text = ResourceUtils.getString(context,R.string.get_sms_again, u)
                    } else {
                        findViewById<CustomTextView>(R.id.send_verification_code).let {
                            it.text =  ResourceUtils.getString(it.context,R.string.get_verify_code)
                            it.isEnabled = true
                        }

                        // Disposing here stops further emissions once zero is reached; without it
                        // countdown would keep falling and the label would show -1, -2 and so on.
                        resetCountdown()
                    }

                }
    }

    /**
     * Requests an SMS code behind a progress dialog. On returnCode 0 it keeps reqid and restarts
     * the countdown. resetCountdown runs first so an older timer is disposed before countdownTimer
     * is overwritten; otherwise two timers would write the same label. A transport error counts a
     * failure and shows a generic retry message.
     */
    private fun getCode() {
        iBaseActivity.showPGDialog(R.string.please_wait)
        AppConfigManager.getInstance().QueryCancleUserSms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    iBaseActivity.dismissPGDialog()
                    if (it.result.returnCode == 0) {
                        reqid = it.reqid
                        resetCountdown()
                        startCountdown()
                    } else {
                        iBaseActivity.showToast(it.result.description)
                    }
                }, { e ->
                    smsSendCount++
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showToast(ResourceUtils.getString(context,R.string.server_excp_sms_send_fail_retry_later))
                })
    }


    /**
     * When isOldServer returns false for the cancel-user version, the form is shown without asking
     * the server. Otherwise the query result decides: errorCode 501 shows the cancel_setting_eight
     * text and closes the screen, returnCode 0 picks has_info when isApplying is true and no_info
     * otherwise, and any other returnCode or an error closes the screen after a toast.
     */
    private fun refreshCancelStatus() {
        if (!AppConfigManager.getInstance().isOldServer(BroadcastActions.CANCEL_USER_SERVER_VERSION)) {
            findViewById<ScrollView>(R.id.has_info).gone()
            findViewById<ScrollView>(R.id.no_info).visible()
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)
        AppConfigManager.getInstance().QueryCancelUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    iBaseActivity.dismissPGDialog()
                    val userAllRetrictIQ = it as QueryCancelUserIQ
                    if ("501" == userAllRetrictIQ.errorCode) {
                        iBaseActivity.showToast(ResourceUtils.getString(context,R.string.cancel_setting_eight))
                        finish()
                        return@subscribe
                    }
                    val response = userAllRetrictIQ.getmResponse()
                    if (response.result.returnCode == 0) {
                        if (response.isApplying) {
                            // Both inputs are cleared when the pending panel is shown, so a code
                            // or reason typed earlier does not linger in the form.
                            findViewById<ContentEditText>(R.id.reason).setText("")
                            findViewById<ContentEditText>(R.id.input_code).setText("")
                            findViewById<ScrollView>(R.id.has_info).visible()
                            findViewById<ScrollView>(R.id.no_info).gone()
                            // A null or empty reason hides both the reason label and its title;
                            // the text is still assigned below.
                            if (response.applyReason == null || response.applyReason.isEmpty()) {
                                findViewById<CustomTextView>(R.id.reason_has).gone()
                                findViewById<CustomTextView>(R.id.reason_title).gone()
                            }else{
                                findViewById<CustomTextView>(R.id.reason_has).visible()
                                findViewById<CustomTextView>(R.id.reason_title).visible()
                            }
                            findViewById<CustomTextView>(R.id.reason_has).text = response.applyReason
                            // applyTimestamp goes to Date as epoch milliseconds; if formatting
                            // throws, the raw number is shown instead.
                            try {
                                findViewById<CustomTextView>(R.id.time).text = DateUtils.date2Str(Date(response.applyTimestamp), "yyyy-MM-dd HH:mm")
                            } catch (e: Exception) {
                                findViewById<CustomTextView>(R.id.time).text = response.applyTimestamp.toString()
                            }
                        } else {
                            findViewById<ScrollView>(R.id.has_info).gone()
                            findViewById<ScrollView>(R.id.no_info).visible()
                        }
                    } else {
                        iBaseActivity.showToast(ResourceUtils.getString(context,R.string.search_failed))
                        finish()
                    }

                }, {
                    iBaseActivity.dismissPGDialog()
                    // A message containing 404 maps to the cancel_setting_eight text, the same
                    // text as a 501 errorCode; a null, empty or other message gives search_failed.
                    // The screen closes in every case.
                    val msg = if (it.message.isNullOrEmpty()) ResourceUtils.getString(context,R.string.search_failed) else if (it.message!!.contains("404")) ResourceUtils.getString(context,R.string.cancel_setting_eight) else ResourceUtils.getString(context,R.string.search_failed)
                    iBaseActivity.showToast(msg)
                    finish()
                })
    }


    /**
     * Withdraws the pending application; it is reached only from the confirm listener of the alert
     * dialog set up in init.
     */
    private fun cancelApplication() {
        iBaseActivity.showPGDialog(R.string.please_wait)
        AppConfigManager.getInstance().CancelCancelUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    iBaseActivity.dismissPGDialog()
                    if (it.result.returnCode == 0) {
                        iBaseActivity.showToast(ResourceUtils.getString(context,R.string.cancel_success))
                        // The application form is shown again only when returnCode is 0. A non-zero
                        // code shows the server's description as a toast.
                        findViewById<ScrollView>(R.id.has_info).gone()
                        findViewById<ScrollView>(R.id.no_info).visible()
                    } else {
                        iBaseActivity.showToast(it.result.description)
                    }
                }, {
                    // A transport error leaves both panels as they were.
                    iBaseActivity.showToast(ResourceUtils.getString(context,R.string.cancel_failed))
                    iBaseActivity.dismissPGDialog()
                })
    }

    /**
     * Stops the countdown, if any has started, and restores the send button to its enabled default
     * label.
     */
    private fun resetCountdown() {
        countdownTimer?.dispose()
        findViewById<CustomTextView>(R.id.send_verification_code).let {
            it.text = ResourceUtils.getString(it.context,R.string.get_verify_code)
            it.isEnabled = true
        }
    }


    /**
     * Sends reqid, the typed code and the reason, which is empty when the reason field is blank.
     * On returnCode 0 it stops the countdown and clears reqid; a non-zero code shows the server
     * description and keeps reqid. Either response then re-queries the status through
     * refreshCancelStatus, which decides which panel to show.
     */
    private fun submitCancellation(code: String) {
        val reason = if (findViewById<ContentEditText>(R.id.reason).text.toString().isNotEmpty()) findViewById<ContentEditText>(R.id.reason).text.toString() else ""
        if (reqid.isEmpty()) {
            iBaseActivity.showToast(ResourceUtils.getString(context,R.string.pls_get_sms_ver_code))
            return
        }
        AppConfigManager.getInstance().cancleUser(reqid, code, reason)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.result.returnCode != 0) {
                        iBaseActivity.showToast(it.result.description)
                    } else {
                        resetCountdown()
                        reqid = ""
                    }
                    refreshCancelStatus()
                }, {
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showToast(ResourceUtils.getString(context,R.string.add_new_user_failure))
                })
    }


    /**
     * Runs the status query first, then wires the controls.
     */
    fun init() {
        refreshCancelStatus()
        val userMe = UserManager.getInstance().getUserMe()
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }

        findViewById<CustomTextView>(R.id.send_verification_code).setOnClickListener {
            getCode()
        }
        findViewById<CustomTextView>(R.id.phone).text = GardeRexUtils.newShowPhone(userMe.phone, listOf("", AppConfigManager.getInstance().countryCode))
        findViewById<ContentEditText>(R.id.input_code).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (s != null) {
                            // The submit button is enabled only while the code field holds text,
                            // so an empty code cannot be submitted by tapping it.
                            findViewById<LanButton>(R.id.cancellation_btn).isEnabled = findViewById<ContentEditText>(R.id.input_code).text.isNotEmpty()
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }


                })
        findViewById<LanButton>(R.id.cancellation_btn).setOnClickListener {
            submitCancellation(findViewById<ContentEditText>(R.id.input_code).text.toString())
        }

        findViewById<CustomTextView>(R.id.cancel_btn).setOnClickListener {
            // The confirm listener runs cancelApplication and then dismisses the dialog; closing
            // the dialog any other way sends nothing.
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context,R.string.cancel_setting_one), View.OnClickListener {
                cancelApplication()
                iBaseActivity.dismissAlertDialog()
            })

        }
        // The reason field gets an AKTextLengthInputFilter built with 20 and a message formatted
        // with the same 20.
        findViewById<ContentEditText>(R.id.reason).filters = arrayOf<InputFilter>(AKTextLengthInputFilter(20, ResourceUtils.getString(context,R.string.code_login_11, 20)))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before the content view is set, and init needs the
        // inflated layout because it looks up views by id.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancellation_settings)
        init()

    }

    override fun onDestroy() {
        // Disposing stops pending timer emissions from updating the send button after the activity
        // is destroyed.
        countdownTimer?.dispose()
        super.onDestroy()
    }

    companion object {

    }

}
