/*
 * Provides a single-text-field editor used for the current user's signature, nickname or email,
 * chosen by an int extra. onCreate sets the title, hint and starting text from UserManager's
 * userMe and wires the confirm button to the handler for that mode; an unknown or missing mode
 * finishes at once. Email is only checked locally, then returned as trimmed
 * "extra_default_content". Nickname and signature go through checkNameAndSubmit, whose callback
 * either returns the trimmed text under "nickname" or "remark" with RESULT_OK or shows a toast.
 * The caller receives the edited value only through setResult.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.UserManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.Window
import com.alibaba.fastjson.JSONArray
import kotlinx.android.synthetic.main.modify_user_info_layout.*

class ModifyUserInfoActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        doNotRefreshTitle = true
        setContentView(R.layout.modify_user_info_layout)
        // The default -1 matches none of the mode constants, so a missing extra ends in the else
        // branch.
        val type = intent.getIntExtra(USER_JID, -1)
        val me = UserManager.getInstance().userMe
        when {
            USER_SIGNATURE == type -> {
                title_name.text = ResourceUtils.getString(context, R.string.signature)
                edit_btn.hint = ResourceUtils.getString(context, R.string.please_input_signature)
                edit_btn.setText(me?.remark)
                confirm_btn.setOnClickListener{ onSignatureConfirm(this, it) }
            }
            USER_NICKNAME == type -> {
                title_name.text = ResourceUtils.getString(context, R.string.nickname)
                edit_btn.setText(me?.nickName)
                edit_btn.hint =
                    ResourceUtils.getString(context, R.string.boxtalk_input_name, MAX_LENGTH_NICKNAME)
                confirm_btn.setOnClickListener{ onNicknameConfirm(this, it) }
            }
            USER_EMAIL == type -> {
                title_name.text = ResourceUtils.getString(context, R.string.title_email)
                edit_btn.setText(me?.emailAddress)

                edit_btn.hint =
                    ResourceUtils.getString(context, R.string.please_input_email, MAX_LENGTH_EMAIL)
                confirm_btn.setOnClickListener{ onEmailConfirm(this, it) }
            }
            else -> {
                finish()
                // Returning skips wiring the back button on an activity that is already finishing.
                return
            }
        }
        back.setOnClickListener{ onBackClick(this, it) }
    }

    private fun onBackClick(activity: ModifyUserInfoActivity, it: View) {
        activity.finish()

    }

    private fun onEmailConfirm(activity: ModifyUserInfoActivity, it: View) {
        if (!validateEmail()) {
            return
        }
        val intent = Intent()
        intent.putExtra(
            "extra_default_content",
            edit_btn.text.toString().trim { it <= ' ' })
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    private fun onNicknameConfirm(activity: ModifyUserInfoActivity, it: View) {
        if (!validateNickname()) {
            return
        }

        val list = JSONArray()
        list.add(edit_btn.text)
        // The code finishes with RESULT_OK only when the callback gets false; true keeps the
        // screen open with a toast. The lambda ends with "" to satisfy the (Boolean) -> String
        // type.
        checkNameAndSubmit(list, "mx_userNickname") {
            if (!it) {
                val intent = Intent()
                intent.putExtra(
                    "nickname",
                    edit_btn.text.toString().trim { it <= ' ' })
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.check_string_name))
            }
            ""
        }

    }

    private fun onSignatureConfirm(activity: ModifyUserInfoActivity, it: View) {
        // The limit applies to trimmed text, so 201 characters fail but 200 plus surrounding
        // spaces pass. There is no emptiness check, so a blank signature is sent on.
        if (edit_btn.text.toString().trim { it <= ' ' }.length > MAX_LENGTH_SIGNATURE) {
            iBaseActivity.showToast(
                resources.getString(
                    R.string.signature_invalid,
                    MAX_LENGTH_SIGNATURE
                )
            )
            return
        }
        val signature = edit_btn.text
        val list = JSONArray()
        list.add(signature)
        checkNameAndSubmit(list, "mx_userSignature") {
            if (!it) {
                val intent = Intent()
                intent.putExtra(
                    "remark",
                    edit_btn.text.toString().trim { it <= ' ' })
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.check_string_sign))
            }
            ""
        }

    }

    // Forwards the list, the field key and the current user to GardeRexUtils.checkNickName,
    // handing submitFun over as the callback the handlers above depend on.
    private fun checkNameAndSubmit(list: JSONArray, type: String, submitFun: (Boolean) -> String) {
        GardeRexUtils.checkNickName(
            bindAutoDispose(),
            bindAutoDispose(),
            list,
            type,
            UserManager.getInstance().userMe,
            false,
            submitFun
        )

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, gaining or losing, and moves focus to the confirm button
        // each time.
        confirm_btn.requestFocus()

    }

    // Both checks run even after one fails, so an over-long malformed address can show two toasts.
    // Length is measured on untrimmed text, but format on trimmed text.
    private fun validateEmail(): Boolean {
        var b = true
        if (edit_btn.text.toString().length > MAX_LENGTH_EMAIL) {
            b = false
            iBaseActivity.showToast(
                this.getString(
                    R.string.toast_et_limit,
                    edit_btn.text.toString(),
                    MAX_LENGTH_EMAIL
                )
            )
        }
        val addr = edit_btn.text.toString().trim { it <= ' ' }
        // An empty address skips the format check and is accepted, so the email can be cleared.
        if (!TextUtils.isEmpty(addr) && !Patterns.EMAIL_ADDRESS.matcher(addr).matches()) {
            b = false
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.toast_et_email))
        }
        return b
    }

    // Button handler for the sensitive-word alert raised in validateNickname.
    private fun onDismissAlertClick(activity: ModifyUserInfoActivity, it: View) {
        activity.iBaseActivity.dismissAlertDialog()

    }

    // Runs the GardeRexUtils.isEmpty check first, then the untrimmed length against 128, then the
    // ban check. Only the ban check shows a dismissible alert instead of a toast.
    private fun validateNickname(): Boolean {
        val verify =
            !GardeRexUtils.isEmpty(edit_btn, ResourceUtils.getString(context, R.string.nickname))
        if (verify) {
            if (edit_btn.text.toString().length > MAX_LENGTH_NICKNAME) {
                iBaseActivity.showToast(
                    resources.getString(
                        R.string.nickname_invalid,
                        MAX_LENGTH_NICKNAME
                    )
                )
                return false
            }
            if (AKCAppConfiguration.isNickBan(edit_btn.text.toString())) {
                iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                    ResourceUtils.getString(context, R.string.ensure),
                    { view -> onDismissAlertClick(this, view) },
                    true
                )
                return false
            }
            return true
        }
        return false
    }

    companion object {
        /**
         * Extra key under which the caller passes the mode int read in onCreate.
         */
        const val USER_JID = "user_jid"
        const val USER_SIGNATURE = 58 // signature
        const val USER_NICKNAME = 57 // nick name
        const val USER_EMAIL = 26
        /**
         * Upper bounds used by the validators and inserted into the hints and error messages.
         */
        private const val MAX_LENGTH_NICKNAME = 128
        private const val MAX_LENGTH_EMAIL = 100
        private const val MAX_LENGTH_SIGNATURE = 200
    }

}
