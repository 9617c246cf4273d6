/*
 * Lets the user change a calculator passcode stored in the "FlutterSharedPreferences" file, under
 * a key built from a stored calculator name. onCreate loads the current passcode into expectedPwd,
 * replacing "*" with "x" and "÷" with "/". The modify button runs validateInputs, which checks the
 * typed old passcode against expectedPwd and checks the new one. onModifyClick then commits the
 * new value, normalized the same way. A receiver registered in onResume and unregistered in
 * onPause recolors the title bar when the security mode changes.
 */
package ak.im.ui.activity

import app.im.BroadcastActions
import app.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ModifyPwdCalculator : SwipeBackActivity() {

    private lateinit var oldPwdInput: EditText
    private lateinit var newPwdInput: EditText
    private lateinit var confirmPwdInput: EditText
    private lateinit var modifyButton: Button
    private lateinit var titleBackView: TextView
    private lateinit var preferences: SharedPreferences
    private var calculatorName = ""
    private var passcodeKey = ""
    /**
     * Normalized stored passcode, set in onCreate; validateInputs compares the normalized old
     * input against it.
     */
    private var expectedPwd = ""
    private var hostContext: Context? = null

    /**
     * Active only between onResume and onPause, so title recoloring happens only while the screen
     * is in the foreground.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BroadcastActions.ACTION_SEC_MODE_CHANGED == action) {
                updateTitleBarColor()
            }
        }
    }

    /**
     * Picks the secure or non-secure colors by comparing the mode string with "running_switch_on".
     * titleView is null-checked, but titleBackView is lateinit, so init must have run first.
     */
    private fun updateTitleBarColor() {
        val titleView = findViewById<View>(R.id.main_head_axt)
        if ("running_switch_on" == AKeyManager.getInstance().getSecMode()) {
            titleView?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            titleView?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pwd_calculator)

        // Binds the lateinit views; onResume's updateTitleBarColor relies on titleBackView being
        // set here.
        init()

        preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        calculatorName = preferences.getString("flutter.axt_calculator_name", "").toString()
        passcodeKey = "flutter.axt_calculator_" + calculatorName + "_passcode"
        // If the key is absent the default "123456" is used; a stored "12*3" becomes "12x3" so it
        // matches input normalized the same way.
        expectedPwd = preferences.getString(passcodeKey, "123456")?.toString().toString()
            .replace("*", "x")
            .replace("÷", "/")
    }

    private fun init() {
        hostContext = this
        titleBackView = findViewById(R.id.tv_title_back)
        titleBackView.setOnClickListener { onBackClick(this, it)}
        modifyButton = findViewById(R.id.modify_btn)
        modifyButton.setOnClickListener {
            onModifyClick(this, it)
        }
        oldPwdInput = findViewById(R.id.old_password_input_txt)
        newPwdInput = findViewById(R.id.new_pwd_1)
        confirmPwdInput = findViewById(R.id.new_pwd_2)
    }

    private fun onBackClick(activity: ModifyPwdCalculator, it: View) {
        activity.finish()
    }

    private fun onModifyClick(activity: ModifyPwdCalculator, view: View) {
        if (!validateInputs()) {
            return
        }
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The key is rebuilt from the name in preferences at save time, following the same pattern
        // as passcodeKey.
        val key = "flutter.axt_calculator_" + prefs.getString("flutter.axt_calculator_name", "") + "_passcode"
        val value = activity.newPwdInput.text.toString().replace("*", "x").replace("÷", "/")
        // commit writes synchronously and reports success; on false the toast shows failure and
        // the screen stays open for a retry.
        val saved = activity.preferences.edit().putString(key, value).commit()
        if (saved) {
            GardeRexUtils.showToast(ResourceUtils.getString(activity.context, R.string.modify_success))
            activity.finish()
        } else {
            GardeRexUtils.showToast(ResourceUtils.getString(activity.context, R.string.modify_failed))
        }
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees at most one message per
     * tap.
     */
    private fun validateInputs(): Boolean {
        if (GardeRexUtils.isEmpty(oldPwdInput, ResourceUtils.getString(context, R.string.old_pwd))) {
            return false
        }
        if (GardeRexUtils.isEmpty(newPwdInput, ResourceUtils.getString(context, R.string.new_pwd))) {
            return false
        }
        if (GardeRexUtils.isEmpty(confirmPwdInput, ResourceUtils.getString(context, R.string.input_new_pwd_again))) {
            return false
        }
        val oldRaw = oldPwdInput.text.toString()
        val newRaw = newPwdInput.text.toString()
        val confirmRaw = confirmPwdInput.text.toString()
        // Normalize the calculator operator symbols before comparing
        val oldPwd = oldRaw.replace("*", "x").replace("÷", "/")
        val newPwd = newRaw.replace("*", "x").replace("÷", "/")
        val confirmPwd = confirmRaw.replace("*", "x").replace("÷", "/")
        if (oldPwd != expectedPwd) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.old_pwd_mismatch))
            return false
        }
        if (newPwd != confirmPwd) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_mismatch))
            return false
        }
        // Length is counted after normalization; with MIN_PASSWORD_LENGTH 4, "123" fails and
        // "1234" passes.
        if (newPwd.length < MIN_PASSWORD_LENGTH) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.axt_pwd_calculator))
            return false
        }
        // matches requires the whole string to fit: e.g. "12+34" and "1234" pass, while "+12" and
        // "1+2+3" fail.
        if (!PASSWORD_PATTERN.matches(newPwd)) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.axt_pwd_matcher))
            return false
        }
        // Checked last, so reusing the old passcode is reported only once the new one is otherwise
        // valid.
        if (oldPwd == newPwd) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_old_same))
            return false
        }
        return true
    }

    override fun onDestroy() {
        iBaseActivity.dismissPGDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume so the receiver is registered only while
        // resumed.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(BroadcastActions.ACTION_SEC_MODE_CHANGED)
        GardeRexUtils.registerNewReceiver(this, receiver, filter)
        // Refreshes colors here because mode changes broadcast while paused were not received.
        updateTitleBarColor()
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 4
        /**
         * One or more digits, then at most one of "+", "-", "x", "/" or ".", then optional digits.
         */
        private const val PASSWORD_PATTERN_REGEX = "^[0-9]+[+\\-x/.]?\\d*"
        private val PASSWORD_PATTERN = PASSWORD_PATTERN_REGEX.toRegex()
    }
}
