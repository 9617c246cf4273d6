/*
 * Runs the first step of phone-number sign-up: the user enters a phone number, accepts the privacy
 * terms and picks a server, and the screen then asks that server for a sign-up request before
 * moving on to code entry. onCreate sets up the layout and the master-registration mode, initView
 * wires the inputs, and the continue button runs getValidatedPhone, then startDiscover, then
 * discover. discover resolves the server through AKCDiscoverManager, requests a sign-up id from
 * AppConfigManager on an IO thread, and handles the result on the main thread. retryTimes and
 * smsSendCount carry state across these asynchronous calls. EventBus events can close the screen
 * or store what the user typed for the server, and onResume shows that again.
 */
package ak.im.ui.activity

import app.im.BeepSettingActivity
import app.im.BroadcastActions
import app.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.event.FindBoxFailedEvent
import ak.event.NeedShowHintFromServerException
import app.event.EventMessage
import app.event.UserInputEvent
import app.util.NetworkUtils
import views.dp2px
import views.gone
import views.visible
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import android.widget.RelativeLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_box_talk_register.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BoxTalkRegisterActivity : SwipeBackActivity() {
    companion object

    /**
     * Counts server re-lookups after a failed sign-up request. It caps them at three and goes back
     * to zero on success or once the cap is reached.
     */
    var retryTimes = 0
    /**
     * Passed to getRequestIdBeforeSign. It only goes up when a request fails for a reason that is
     * not a certificate problem or a server hint.
     */
    var smsSendCount = 0
    /**
     * Set from the "purpose" extra. In this mode the server choice is locked and discovery uses
     * the current enterprise's discoverServerIP.
     */
    var isRegisterForMaster: Boolean = false
    var privacyPopupwindow: PopupWindow? = null
    /**
     * The enterprise name last drawn by updateServerInfo. Starting empty makes the first resume
     * draw the server logo and name.
     */
    private var enterpriseName: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_register)
        server_name_txt_title.gone()
        app_name.text = ResourceUtils.getString(context, R.string.signup_btn) + ResourceUtils.getString(context, R.string.app_name)
        // The small title above the server name shows only while the name field has text.
        server_name_txt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val hint = server_name_txt.text
                if (hint == null || hint.isEmpty()) {
                    server_name_txt_title.gone()
                } else {
                    server_name_txt_title.visible()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Registered here and unregistered in onDestroy, so the subscribers below receive events
        // for as long as the activity lives.
        EventBusUtils.register(this)
        isRegisterForMaster = BroadcastActions.REGISTER_FOR_MASTER == intent.getStringExtra("purpose")
        if (isRegisterForMaster) {
            to_login.gone()
            choose_server.gone()
            beep_choose_server_layout.isEnabled = false
        }
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EventMessage) {
        finish()
    }


    override fun onResume() {
        super.onResume()
        // The privacy box is cleared on every resume, so the user has to accept the terms again
        // after coming back from another screen.
        check_privacy.isChecked = false
        updateServerInfo()
    }

    fun initView() {
        // Both links share one Intent, and each click overwrites its "purpose" extra before
        // starting the web view.
        val intent = Intent(this, WebViewActivity::class.java)
        tv_policy.setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }

        tv_privacy.setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }

        to_login.setOnClickListener {
            finish()
        }


        val country = AppConfigManager.getInstance().countryCode
        setCountryCode(country)

        set_btn.setOnClickListener {
            startActivity(Intent(this, BeepSettingActivity::class.java))
        }

        beep_choose_server_layout.setOnClickListener {
            GardeRexUtils.startChooseEnterpriseActivity(this, "scan_server")
        }

        countryCodeTV.setOnClickListener {
            GardeRexUtils.startSelectCountry(this)
        }

        accountInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Continue stays disabled while the phone field is empty. Any edit clears the
                    // last error message.
                    sign_continue.isEnabled = !accountInput.text.isEmpty()
                    phone_error.text = ""
                }
            }

        })

        // The privacy check comes first. Without it only the hint popup appears, and no validation
        // or network call happens.
        sign_continue.setOnClickListener {
            if (!check_privacy.isChecked) {
                showPrivacyPopupwindow()
                return@setOnClickListener
            }
            val whoPhone = getValidatedPhone()
            if (whoPhone.isNotEmpty()) {
                startDiscover(whoPhone)
            }
        }
        // The prefilled phone is set after the watcher is attached, so a non-empty value from the
        // caller enables Continue right away.
        accountInput.setText(this.intent.getStringExtra("register_phone"))
    }

    private fun startDiscover(wholePhone: String) {
        // The progress dialog opens first. Every exit path below must close it, including the
        // early return when there is no network.
        iBaseActivity.showPGDialog(R.string.please_wait)
        phone_error.text = ""
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.please_check_your_network_configure)) {
                iBaseActivity.dismissAlertDialog()
            }
            return
        }
        // Master registration discovers through the current enterprise's address, while normal
        // sign-up uses the stored server id.
        val path = if (isRegisterForMaster) {
            EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP
        } else {
            AppConfigManager.getInstance().serverId
        }
        discover(wholePhone, path)
    }


    fun showPrivacyPopupwindow() {
        // A new view is inflated on every call, but the popup is built only on the first call and
        // is then reused.
        val inflate = View.inflate(this, R.layout.popuwindow_privacy_layout, RelativeLayout(this))
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                isTouchable = true
            }
            privacyPopupwindow?.setBackgroundDrawable(ColorDrawable(0))
        }
        // Shown under the privacy checkbox, shifted 46dp to the start side.
        privacyPopupwindow?.showAsDropDown(check_privacy, -dp2px(46f, this), 0, Gravity.START)
        // hide the hint again after two seconds
        doAsync {
            Thread.sleep(2000L)
            uiThread {
                privacyPopupwindow?.dismiss()
            }
        }
    }

    private fun getValidatedPhone(): String {
        phone_error.text = ""
        // Trims the input and removes all spaces, so " 138 0013 8000 " becomes "13800138000".
        val phone = accountInput.text.toString().trim().replace(" ", "")
        if (phone.isEmpty()) {
            phone_error.text = ResourceUtils.getString(context, R.string.phone_should_not_be_null)
            return ""
        }
        val countryCode = AppConfigManager.getInstance().countryCode
        // Only China numbers get a length check. Exactly 11 digits are required, so "1380013800"
        // (10 digits) sets the illegal-number error and returns an empty string.
        if (GardeRexUtils.isChina(countryCode) && (phone.length) != 11) {
            phone_error.text = ResourceUtils.getString(context, R.string.illegal_phone_number)
            return ""
        }
        // An empty return means validation failed. The Continue handler then skips discovery.
        return GardeRexUtils.getWholePhone(countryCode, AKTools.removeLeadingZeros(phone))
    }

    @SuppressLint("CheckResult")
    fun discover(wholePhone: String, path: String) {
        // The raw digits without the country code. They go with the whole number to the request
        // and to the code-entry screen.
        val purePhone = accountInput.text.toString().trim().replace(" ", "")
        var isCancelTimer = false
        // An error code of -1 is treated as success, and the returned server is saved. The sign-up
        // request runs either way, against whatever server is stored.
        AKCDiscoverManager.getInstance().getServer(path, 2, { gserver ->
            if (gserver.error.code == -1) {
                AppConfigManager.getInstance().setAndSaveServerInfo(gserver.server)
            }
            AppConfigManager.getInstance().getRequestIdBeforeSign(wholePhone, smsSendCount, purePhone)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                    retryTimes = 0
                    isCancelTimer = true
                    iBaseActivity.dismissPGDialog()
                    // Return code 0 stores the result, with the whole phone attached, for the next
                    // step. The code-entry screen opens only when SMS service is supported, and
                    // otherwise the result is only logged.
                    if (result.returnCode == 0) {
                        result.setPhone(wholePhone)
                        AppConfigManager.getInstance().setReqSignUpResult(result)
                        if (AppConfigManager.isSupportSmsService()) {
                            val intent = Intent(this, BoxTalkRegisteCodeActivity::class.java).apply {
                                putExtra("phone", wholePhone)
                                putExtra("purePhone", purePhone)
                            }
                            startActivity(intent)
                        } else {
                            Log.d("BoxTalkRegisterActivity", "dont support register")
                        }
                    } else if (result.returnCode == 131072) {
                        iBaseActivity.closeInput(accountInput)
                        iBaseActivity.showTIPAlertDialog(result.description, ResourceUtils.getString(context, R.string.go_to_login)) {
                            iBaseActivity.dismissAlertDialog()
                            finish()
                        }
                    } else {
                        Log.d("BoxTalkRegisterActivity", "phone error is " + result.description)
                        phone_error.text = result.description
                    }
                }, {
                    Log.i("BoxTalkRegisterActivity", "retryTimes is $retryTimes")
                    // A FindBoxFailedEvent shows its error right away and does not count toward
                    // retries.
                    if (it is FindBoxFailedEvent) {
                        iBaseActivity.showAlertDialog(it.error) {
                            iBaseActivity.dismissAlertDialog()
                        }
                    } else {
                        // Other errors trigger a server re-lookup while the network is up. Each
                        // successful lookup calls discover again with the newly saved serverId.
                        // Example: three failures in a row raise retryTimes to 3, and the fourth
                        // failure falls through to the final error handling.
                        if (NetworkUtils.isNetWorkAvailableInPhysical() && retryTimes < 3) {
                            retryTimes++
                            AKCDiscoverManager.getInstance().getServer(path, 1, { response ->
                                run {
                                    if (-1 == response.error.code) {
                                        AppConfigManager.getInstance().setAndSaveServerInfo(response.server)
                                        val serverId = AppConfigManager.getInstance().serverId
                                        discover(wholePhone, serverId)
                                    } else {
                                        iBaseActivity.dismissPGDialog()
                                        queryEnterpriseFail(response.error.description)
                                    }

                                }
                            }, true)
                        } else {
                            // Retries are used up or there is no network. The counter resets so
                            // the next Continue press gets three more attempts.
                            retryTimes = 0
                            if (GardeRexUtils.IsOrContainCertificateException(it) == true) {
                                iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.certificate_verify_failed)) {
                                    iBaseActivity.dismissAlertDialog()
                                }
                            } else if (it is NeedShowHintFromServerException) {
                                iBaseActivity.showAlertDialog(it.error) {
                                    iBaseActivity.dismissAlertDialog()
                                }
                            } else {
                                isCancelTimer = true
                                // Only this generic network-failure branch raises the count sent
                                // with the next request and shows an inline error.
                                smsSendCount++
                                iBaseActivity.dismissPGDialog()
                                phone_error.text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                            }
                        }
                    }
                }) // end subscribe
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserInputEvent) {
        // Stores what the user typed for the server. updateServerInfo prefers this value over the
        // enterprise id when it refreshes the server name.
        AppConfigManager.getInstance().server.userInput = event.input
    }

    fun queryEnterpriseFail(resp: String) {
        this.iBaseActivity.showAlertDialog(resp) { this.iBaseActivity.dismissAlertDialog() }
    }

    fun setCountryCode(countryCode: String) {
        // Adds the plus sign for display only. For example, "86" is shown as "+86", while the
        // stored code stays without it.
        countryCodeTV.text = "+$countryCode"
    }

    private fun updateServerInfo() {
        val server = AppConfigManager.getInstance().server
        server?.let {
            // The logo and name are redrawn only when the enterprise name changes, so resuming
            // with the same server leaves the views as they are.
            if (server.enterpriseName != enterpriseName) {
                GlideImageManager.getInstance().displayImage(server.enterpriseLogo, R.drawable.ic_default_server, server_name_img)
                val userInput = AppConfigManager.getInstance().server.userInput
                // An empty or missing user input falls back to the server's enterpriseId.
                server_name_txt.text = if (userInput == null || userInput.isEmpty()) {
                    server.enterpriseId
                } else {
                    AppConfigManager.getInstance().server.userInput
                }
                enterpriseName = server.enterpriseName
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Handles request code 25, which returns "countryNumber". A missing extra becomes
                // an empty string, and that value is saved to AppConfigManager and shown on
                // screen.
                25 -> if (data != null) {
                    val countryNumber = data.getStringExtra("countryNumber") ?: ""
                    AppConfigManager.getInstance().countryCode = countryNumber
                    setCountryCode(countryNumber)
                }
            }
        }
    }
}
