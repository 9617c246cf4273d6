/*
 * Collects a new member's name, account id, password, phone, sex and country, checks them locally,
 * and sends them to the box-talk member API as an "add" request. One shared TextWatcher on the
 * four inputs runs on every edit. It clears the error texts, restores the colour of the field last
 * marked red, and enables the add button only when all four fields have text. A click on add runs
 * checkData, which stops at the first failing field, and only then calls addMember. The response
 * either posts AddMemberEvent and closes the screen, shows an alert, or places the server error
 * under a field.
 */
package ak.im.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.event.AddMemberEvent
import app.im.R
import ak.im.module.BoxMemberListBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import app.util.IdCardUtils
import ak.retrofit.BoxTalkManagerAPI
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import im.ui.view.LanCheckBox
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class BoxTalkManageAddActivity : BoxTalkManagerBaseActivity() {

    /**
     * Field last turned red by setErrorColor; the shared TextWatcher resets its colour on the next
     * edit. One field is enough because checkData returns at the first failure.
     */
    var currentView: EditText? = null
    /**
     * Country selection, set in onCreate to the china_name string, "86" and "CN", and replaced
     * only in onActivityResult when all three extras are non-empty.
     */
    var tempName: String = ""
    var tempCode: String = ""
    var tempRegion: String = ""

    /**
     * Runs on the main thread after addMember, and the progress dialog is dismissed first in every
     * case. Return code 0 posts AddMemberEvent and closes. 50332202 shows an alert whose first
     * action opens WebViewActivity and whose second dismisses it. Any other code goes to
     * showErrorByField.
     */
    private fun onAddMemberResponse(bean: BoxMemberListBean) {
        iBaseActivity.dismissPGDialog()
        if (bean.return_code == 0) {
            EventBusUtils.sendEvent(AddMemberEvent())
            finish()
        } else if (bean.return_code == 50332202) {
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.box_add_4),
                    ResourceUtils.getString(context, R.string.box_add_5), ResourceUtils.getString(context, R.string.know), { v -> openExpansionGuide(v) }, { v -> dismissAddAlert(v) })
        } else {
            showErrorByField(bean.errorfield, bean.description)
        }
    }

    private fun openExpansionGuide(v: View) {
        val intent = Intent(this, ak.im.ui.activity.WebViewActivity::class.java)
        intent.putExtra("purpose", "Expansion-box")
        this.startActivity(intent)
    }

    private fun dismissAddAlert(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * The request failed before a response arrived: the progress dialog from addMember is
     * dismissed and a generic toast is shown, but no field is marked.
     */
    private fun onAddMemberError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.box_add_6))
        e.printStackTrace()
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onAddClicked(v: View) {
        checkData()
    }

    /**
     * The two LanCheckBox views act as a radio pair, since checking one clears the other.
     * checkData reads only the male box to choose between "male" and "female".
     */
    private fun onMaleSelected(v: View) {
        findViewById<LanCheckBox>(R.id.male).isChecked = true
        findViewById<LanCheckBox>(R.id.female).isChecked = false
    }

    private fun onFemaleSelected(v: View) {
        findViewById<LanCheckBox>(R.id.female).isChecked = true
        findViewById<LanCheckBox>(R.id.male).isChecked = false
    }

    /**
     * Passes the current code and name; the chosen country comes back through onActivityResult.
     */
    private fun onCountryClicked(v: View) {
        GardeRexUtils.startSelectCountry(this, tempCode, tempName)
    }

    /**
     * Shows a progress dialog that onAddMemberResponse or onAddMemberError dismisses. The phone is
     * sent twice: as mobile, combined with tempCode by getWholePhone, and as nn with leading zeros
     * removed. It goes next to the region as cc and the code as ccc.
     */
    @SuppressLint("CheckResult")
    fun addMember(name: String, akey: String, pwd: String, phone: String, sex: String) {
        iBaseActivity.showPGDialog("")
        val map = HashMap<String, String>()
        map["mobile"] = GardeRexUtils.getWholePhone(tempCode, phone)
        map["akeyid"] = akey
        map["name"] = name
        map["sex"] = sex
        map["password"] = pwd
        map["cc"] = tempRegion
        map["ccc"] = tempCode
        map["nn"] = AKTools.removeLeadingZeros(phone)
        // The request runs on the io scheduler and both callbacks run on the main thread, where
        // they touch views and dialogs.
        GardeRexUtils.boxtalkBaseApi().create(BoxTalkManagerAPI::class.java)
                .boxMemberManager(AppConfigManager.getInstance().accessToken, "add", map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: BoxMemberListBean? -> onAddMemberResponse(t!!) },
                        { e: Throwable -> onAddMemberError(e) })
    }

    /**
     * Checks name, account, password and phone in that order, and returns at the first failure
     * after colouring that field red. For every field except the name it also fills the matching
     * error text. Emptiness is not checked here because the add button is enabled only when all
     * four fields have text.
     */
    fun checkData() {
        val name = findViewById<ClearEditText>(R.id.input_name).text.toString()
        if (name.length > 15) {
            setErrorColor(findViewById<ClearEditText>(R.id.input_name))
            return
        }
        val akey = findViewById<ClearEditText>(R.id.input_account).text.toString()
        // One leading letter plus 5 to 255 letters, digits, dots, underscores or at signs gives 6
        // to 256 characters in total, matching the "6-256" in the hint. "abc12" fails with five
        // characters, while "abc123" passes.
        if (!Pattern.compile("^[a-zA-Z][A-Za-z0-9._@]{5,255}$").matcher(akey).matches()) {
            findViewById<CustomTextView>(R.id.error_account).text = ResourceUtils
                    .getString(context, R.string.modify_asim_id_hint, "6-256")
            setErrorColor(findViewById<ClearEditText>(R.id.input_account))
            return
        }
        val pwd = findViewById<ClearEditText>(R.id.codeInput).text.toString()
        // Any result above zero counts as a rejected password, and the user sees one fixed message
        // whatever the value.
        if (AKTools.checkAKPwd(pwd) > 0) {
            findViewById<CustomTextView>(R.id.error_pwd).text = ResourceUtils.getString(context, R.string.box_add_2)
            setErrorColor(findViewById<ClearEditText>(R.id.codeInput))
            return
        }
        val phone = findViewById<ClearEditText>(R.id.input_phone).text.toString().replace("\\s*".toRegex(), "")
        // Whitespace is removed before this check and before sending, so spaces between digit groups
        // do not cause a failure.
        if (!IdCardUtils.isMobileNumberNew(phone.replace("\\s*".toRegex(), ""))) {
            setErrorColor(findViewById<ClearEditText>(R.id.input_phone))
            findViewById<CustomTextView>(R.id.error_phone).text = ResourceUtils.getString(context, R.string.box_add_3)
            return
        }
        addMember(name, akey, pwd, phone, if (findViewById<LanCheckBox>(R.id.male).isChecked) "male" else "female")
    }

    /**
     * Handles only a RESULT_OK result with request code 25, and only when the name, number and
     * region extras are all non-empty. Otherwise the previous country stays selected and shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            if (data == null) return
            val countryName = data.getStringExtra("countryName") ?: ""
            val countryNumber = data.getStringExtra("countryNumber") ?: ""
            val countryRegion = data.getStringExtra("countryRegion") ?: ""
            if (countryName.isNotEmpty() && countryNumber.isNotEmpty() && countryRegion.isNotEmpty()) {
                tempName = countryName
                tempCode = countryNumber
                tempRegion = countryRegion
                findViewById<CustomTextView>(R.id.country_code).text = tempCode
                findViewById<CustomTextView>(R.id.country_name).text = tempName
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_add)

        val edit = findViewById<ClearEditText>(R.id.codeInput)
        val switch = findViewById<ImageView>(R.id.displayHideSwitch)
        AKTools.addClickListenerForPasswordSwitch(edit, switch)

        findViewById<ImageView>(R.id.mIVBack).setOnClickListener { v -> onBackClicked(v) }

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<CustomTextView>(R.id.error_phone).text = ""
                findViewById<CustomTextView>(R.id.error_account).text = ""
                findViewById<CustomTextView>(R.id.error_pwd).text = ""
                findViewById<CustomTextView>(R.id.add).isEnabled = findViewById<ClearEditText>(R.id.input_name).text.isNotEmpty()
                        && findViewById<ClearEditText>(R.id.input_account).text.isNotEmpty()
                        && findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                        && findViewById<ClearEditText>(R.id.input_phone).text.isNotEmpty()
                // Restores the normal colour of whichever field setErrorColor marked, no matter
                // which field was edited. currentView is never cleared, so later edits set the
                // same colour again.
                if (currentView != null) {
                    currentView?.setTextColor(this@BoxTalkManageAddActivity.resources.getColor(R.color.black_33))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }

        findViewById<ClearEditText>(R.id.input_name).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.input_account).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.input_phone).addTextChangedListener(textWatcher)

        findViewById<CustomTextView>(R.id.add).setOnClickListener { v -> onAddClicked(v) }
        findViewById<LanCheckBox>(R.id.male).setOnClickListener { v -> onMaleSelected(v) }
        findViewById<LanCheckBox>(R.id.female).setOnClickListener { v -> onFemaleSelected(v) }

        // Default country until the picker returns one; it is set before the labels below are
        // filled from it.
        tempName = ResourceUtils.getString(context, R.string.china_name)
        tempCode = "86"
        tempRegion = "CN"

        findViewById<LinearLayout>(R.id.country_layout).setOnClickListener { v -> onCountryClicked(v) }

        findViewById<CustomTextView>(R.id.country_code).text = tempCode
        findViewById<CustomTextView>(R.id.country_name).text = tempName
    }

    fun setErrorColor(v: EditText) {
        v.setTextColor(resources.getColor(R.color.red))
        currentView = v
    }

    /**
     * Server field names "name" and "akeyid" both go to the account error text. Every other value
     * goes to the phone error text. The field itself is not coloured here.
     */
    fun showErrorByField(field: String, error: String) {
        if (field == "name" || field == "akeyid") {
            findViewById<CustomTextView>(R.id.error_account).text = error
        } else {
            findViewById<CustomTextView>(R.id.error_phone).text = error
        }
    }
}
