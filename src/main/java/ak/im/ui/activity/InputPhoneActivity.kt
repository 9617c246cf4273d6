/*
 * Collects a phone number and its country, checks it, and asks the server for an SMS code for
 * either a sign-up or a password reset, depending on the purpose checked through isForSignUp and
 * isForResetPwd. The country comes from saved config at start and is replaced by the country
 * picker's result. onNextClick then reads the country code back from that same layout. Each
 * request runs on the io scheduler, delivers on the main thread and is tracked through
 * addDisposable. The progress dialog is dismissed on both success and error paths, and every
 * message appears in hintTV.
 */
package ak.im.ui.activity

import app.im.R
import ak.application.AKApplication
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.ClearEditText
import im.ui.view.CountryRelativeLayout
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import views.visible

/**
 * The first step of a sign-up or a password reset: the phone and its country; the code asked for
 * goes to that phone, and the code's screen follows.
 */
class InputPhoneActivity : BaseInputActivity() {

    override fun showHint(resId: Int) {
        // Resolves the string resource and shows it through the same path as server error texts.
        hintError(getString(resId))
    }

    override fun hintError(str: String) {
        // The keyboard is closed only when there is text to show; an empty string still makes the
        // hint view visible but blank.
        if (str.isNotEmpty()) iBaseActivity.closeInput()
        findViewById<CustomTextView>(R.id.hintTV)?.let {
            it.text = str
            visible(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_phone)
        val code = AppConfigManager.getInstance().countryCode
        // When no country name was saved, the first entry of getCountryDate for the saved code is
        // used.
        val name = AppConfigManager.getInstance().countryName.ifEmpty { AKApplication.getCountryDate(code)[0] }
        showCountry(name, code)
        // The picker's answer returns through onActivityResult under REQUEST_SELECT_COUNTRY.
        findViewById<CountryRelativeLayout>(R.id.country_relative_layout).setOnClickListener { GardeRexUtils.startSelectCountry(this) }
        findViewById<LanButton>(R.id.nextStep).setOnClickListener { onNextClick() }
    }

    private fun showCountry(name: String?, code: String?) {
        findViewById<CountryRelativeLayout>(R.id.country_relative_layout)
                .setmCountryCurrentText(ResourceUtils.getString(this, R.string.country_code_format, name, code))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request or missing data leaves the shown country unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == GardeRexUtils.REQUEST_SELECT_COUNTRY && data != null) {
            showCountry(data.getStringExtra("countryName"), data.getStringExtra("countryNumber"))
        }
    }

    /** Asks for the code to the phone: for a sign-up, or for a password reset. */
    private fun onNextClick() {
        // Read from the layout, so it reflects the latest pick rather than the saved config.
        val code = findViewById<CountryRelativeLayout>(R.id.country_relative_layout).countryCode
        // Inner spaces are removed too: " 138 0013 8000 " becomes "13800138000".
        val number = findViewById<ClearEditText>(R.id.phoneInput).text.toString().trim().replace(" ", "")
        if (number.isEmpty()) {
            showHint(R.string.phone_should_not_be_null)
            return
        }
        // Only Chinese numbers get a length rule of exactly 11 digits, checked before leading
        // zeros are stripped; other countries need only a non-empty number.
        if (GardeRexUtils.isChina(code) && number.length != 11) {
            showHint(R.string.illegal_phone_number)
            return
        }
        // Leading zeros are dropped before the country code is joined, so "0612345678" is sent as
        // "612345678" with the code; the sign-up request also gets the unstripped number.
        val phone = GardeRexUtils.getWholePhone(code, AKTools.removeLeadingZeros(number))
        // The code is saved before the request, so it is kept even when the request fails.
        AppConfigManager.getInstance().countryCode = code
        // With neither purpose set, the click does nothing after saving the code.
        if (isForSignUp()) {
            iBaseActivity.showPGDialog(R.string.please_wait)
            addDisposable(AppConfigManager.getInstance().getRequestIdBeforeSign(phone, 1, number)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        iBaseActivity.dismissPGDialog()
                        // Only return code 0 moves on; the result is stored for the code-entry
                        // screen to read.
                        if (result.returnCode == 0) {
                            AppConfigManager.getInstance().setReqSignUpResult(result)
                            GardeRexUtils.startInputSMSCodeActivity(iBaseActivity, mPurpose)
                        } else {
                            // A null description shows an empty hint.
                            hintError(result.description ?: "")
                        }
                    }) {
                        iBaseActivity.dismissPGDialog()
                        showHint(R.string.net_err_op_failed)
                    })
        } else if (isForResetPwd()) {
            iBaseActivity.showPGDialog(R.string.please_wait)
            addDisposable(AppConfigManager.getInstance().getRequestAndSMSCodeForResetPwd(phone, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ data ->
                        iBaseActivity.dismissPGDialog()
                        // handleResetPwdResult decides between showing an error and moving on.
                        handleResetPwdResult(data)
                    }) {
                        iBaseActivity.dismissPGDialog()
                        showHint(R.string.net_err_op_failed)
                    })
        }
    }
}
