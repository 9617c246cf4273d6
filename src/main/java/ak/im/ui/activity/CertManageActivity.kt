/*
 * The activity holds a certificate form with name, phone, ID number and PIN fields, and each field
 * gets a length cap and a character filter in init. onCreate inflates the layout and then calls
 * init, which wires the back button and the PIN field's keyboard action. Pressing Done or Enter in
 * the PIN field calls install, which reads the four trimmed values and passes them to
 * validateInput. validateInput shows the message for the first failed check in the error hint
 * view. revoke and update read the caData field and stop with a warning while it is null.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.AKTextInputFilter
import ak.im.module.CAData
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.util.IdCardUtils
import views.gone
import views.visible

class CertManageActivity : SlideBaseActivity() {
    private var titleBack: TextView? = null
    private var mainHead: View? = null
    private var otherOpView: View? = null
    private var installLayout: View? = null
    private var caInfoLayout: View? = null
    private var resumed: Boolean = false
    private var caData: CAData? = null

    companion object {
        private fun onBackClicked(activity: CertManageActivity, view: View) {
            activity.finish()
        }

        private fun onPinEditorAction(activity: CertManageActivity, view: TextView, i: Int, event: KeyEvent?): Boolean {
            // Returns true only for IME Done or for an Enter key-down event. An Enter key-up falls
            // through to false, so a hardware Enter press runs install once rather than twice.
            return if (i == EditorInfo.IME_ACTION_DONE || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.install(view)
                true
            } else {
                false
            }
        }
    }

    private fun getID() = findViewById<EditText>(R.id.et_id_no).text.toString().trim()
    private fun getName() = findViewById<EditText>(R.id.et_name).text.toString().trim()
    private fun getPhone() = findViewById<EditText>(R.id.et_phone).text.toString().trim()
    /**
     * Checks run in a fixed order and only the first failure is shown. For example, with both name
     * and PIN empty, only the name message appears. The ID format check runs only after all four
     * fields are non-empty.
     */
    private fun validateInput(name: String, phone: String, id: String, pin: String): Boolean {
        val error = findViewById<TextView>(R.id.tv_error_hint)
        var result = false
        if (name.isEmpty()) {
            error.text = ResourceUtils.getString(context, R.string.name_code_empty_hint)
            visible(error)
        } else if (phone.isEmpty()) {
            error.text = ResourceUtils.getString(context, R.string.phone_code_empty_hint)
            visible(error)
        } else if (id.isEmpty()) {
            error.text = ResourceUtils.getString(context, R.string.id_code_empty_hint)
            visible(error)
        } else if (pin.isEmpty()) {
            error.text = ResourceUtils.getString(context, R.string.pin_code_empty_hint)
            visible(error)
        } else if (!IdCardUtils.checkIDNo(id)) {
            error.text = ResourceUtils.getString(context, R.string.id_code_error_hint)
            visible(error)
        } else {
            // On success the hint is cleared and hidden, so a message from an earlier failed
            // attempt does not stay on screen.
            error.text = ""
            gone(error)
            result = true
        }
        return result
    }

    private fun getPin() = findViewById<EditText>(R.id.et_pin).text.toString().trim()

    private fun init() {
        titleBack = findViewById(R.id.tv_title_back)
        titleBack?.text = ResourceUtils.getString(context, R.string.my_ca)
        mainHead = findViewById(R.id.main_head)
        titleBack!!.setOnClickListener { view ->
            onBackClicked(this, view)
        }
        otherOpView = findViewById(R.id.iv_other_op)
        otherOpView.gone()
        // The caps are 11 for phone, 4 for name, 18 for ID and 10 for PIN. The second filter in
        // each array limits which characters can be typed.
        findViewById<EditText>(R.id.et_phone).filters = arrayOf(InputFilter.LengthFilter(11), AKTextInputFilter.numberFilter())
        findViewById<EditText>(R.id.et_name).filters = arrayOf(InputFilter.LengthFilter(4), AKTextInputFilter.chineseWordFilter())
        findViewById<EditText>(R.id.et_id_no).filters = arrayOf(InputFilter.LengthFilter(18), AKTextInputFilter.idNumberFilter())
        findViewById<EditText>(R.id.et_pin).filters = arrayOf(InputFilter.LengthFilter(10), AKTextInputFilter.numberAlphaBetFilter())

        installLayout = findViewById(R.id.ll_install)
        caInfoLayout = findViewById(R.id.ll_ca_info)
        findViewById<EditText>(R.id.et_pin).setOnEditorActionListener { view, i, event ->
            onPinEditorAction(this, view, i, event)
        }
        setupFooter(true)
    }

    private fun setupFooter(visibility: Boolean) {

    }

    /**
     * Takes a View only to match the click-handler shape; the view itself is never read.
     */
    fun gotoRepeatPin(view: View) {
        startActivity(Intent(this, ResetPinActivity::class.java))
    }

    fun install(view: View) {
        if (!validateInput(getName(), getPhone(), getID(), getPin())) {
            Log.w("CertManageActivity", "illegal data do not continue")
            return
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The window feature request has to come before setContentView. Any exception during
            // setup is caught and printed, so a failure here leaves the activity open without the
            // listeners that init attaches.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_cert_manage)
            init()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Records that the activity has reached onResume.
        resumed = true
    }

    fun revoke(view: View) {
        // revoke and update both return early with a warning while no CAData is held.
        if (caData == null) {
            Log.w("CertManageActivity", "ca data is null")
            return
        }
    }

    fun update(view: View) {
        if (caData == null) {
            Log.w("CertManageActivity", "ca data is null")
            return
        }
    }
}
