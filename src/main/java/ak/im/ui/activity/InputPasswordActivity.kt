/*
 * Collects the password for a sign-up or reset-password flow and passes it on. A tap on the next
 * button, or the keyboard's next action, trims the entry and checks it with AKTools.checkAKPwd. It
 * then branches on the activity's purpose: sign-up either verifies the pending request or goes
 * straight to the profile screen, while reset calls doResetPwd with the stored request id. Network
 * calls run on the io scheduler and their results come back on the main thread, where the
 * companion handlers close the progress dialog and either move on or put the server's description
 * in the hint view. Pending request data and saved accounts are shared through the
 * AppConfigManager singleton.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.AccountInfo
import ak.im.module.RequestSignUpResult
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AppConfigManager
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent

import java.util.concurrent.TimeUnit

import api.ApiResponse
import views.visible

class InputPasswordActivity : BaseInputActivity() {

    /**
     * Resolves a string resource id and sends it through hintError, so local validation errors and
     * server messages appear in the same hint view.
     */
    override fun showHint(resId: Int) {
        val des = ResourceUtils.getString(this@InputPasswordActivity,resId)
        hintError(des)
    }

    /**
     * A non-empty message also closes the soft keyboard, so the hint is not covered. Passing an
     * empty string blanks the text, which is how the screen clears old errors.
     */
    override fun hintError(str: String) {
        if (!str.isNullOrEmpty()) getIBaseActivity().closeInput()
        findViewById<CustomTextView>(R.id.hintTV)?.apply {
            this.text = str
            visible(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_password)
        findViewById<CustomTextView>(R.id.tv_title_back).text = ""
        // Starts with an empty hint so no leftover message shows before the user types.
        hintError("")
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput),findViewById<ImageView>(R.id.passwordSwitch))
        val activity = this
        // The handler lives in the companion and takes the activity as an argument, so it reaches
        // views only through that reference.
        findViewById<LanButton>(R.id.nextStep).setOnClickListener{handleNextClick(activity,it)}
        // Every edit clears the current error. The next button is enabled only while the raw text
        // is non-empty, so spaces alone enable it, though the click handler trims them before
        // checking.
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                hintError("")
                if (s != null) {
                    findViewById<LanButton>(R.id.nextStep).isEnabled = s.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // throttleFirst passes the first editor action and drops any others that arrive within the
        // default click response time, so a repeated key press submits only once.
        addDisposable(RxTextView.editorActionEvents(findViewById<ClearEditText>(R.id.codeInput))
            .throttleFirst(getIBaseActivity().defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            .subscribe{
                onEditorAction(activity,it)
            })
    }

    override fun onResume() {
        super.onResume()
        // Clears any error left over from before the activity was paused.
        hintError("")
    }

    companion object{

        /**
         * checkAKPwd returns a positive string resource id when the password breaks a rule. That
         * value is both the failure flag and the message to show, while zero or below lets the
         * flow continue.
         */
        private fun handleNextClick(activity: InputPasswordActivity, it: View?) {
            val pwd = activity.findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
            val res = AKTools.checkAKPwd(pwd)
            if (res > 0) {
                Log.w("InputPhoneActivity", "check password filed:" + activity.getString(res))
                activity.showHint(res)
            } else {
                // Only sign-up and reset are handled. For any other purpose a valid password does
                // nothing.
                if (activity.isForSignUp()) {
                    if(!AppConfigManager.isSupportSmsService()){
                        // Without SMS service the sign-up request is verified with a fixed code
                        val reqResult = AppConfigManager.getInstance().reqSignUpResult
                        // With no pending sign-up request stored, nothing is sent and the click
                        // has no visible effect.
                        if(reqResult != null)
                            AppConfigManager.getInstance().verifySMSCodeForSignUp(reqResult.reqId,
                                "1024")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ onSignUpCodeVerified(activity, pwd, it) }, {
                                    // The hint shows the throwable's message, or its toString text
                                    // when the message is null.
                                    Log.w("InputPasswordActivity", "verify sign up code failed:" + it.message)
                                    activity.getIBaseActivity().dismissPGDialog()
                                    activity.hintError(it.message ?: it.toString())
                                })
                    }else{
                        // No verification call is made on this path. The password is stored on the
                        // pending request and the profile screen opens at once.
                        val reqResult = AppConfigManager.getInstance().reqSignUpResult
                        reqResult?.password = pwd
                        GardeRexUtils.startInputProfilesActivity(activity.getIBaseActivity(),activity.mPurpose)
                    }
                } else if (activity.isForResetPwd()) {
                    // The dialog is shown before the request and closed on success, on error, and
                    // when no reset request is stored.
                    activity.getIBaseActivity().showPGDialog(R.string.please_wait)
                    val pwdData = AppConfigManager.getInstance().getmReqsetPwdData()
                    if(pwdData != null)
                        AppConfigManager.getInstance().doResetPwd(pwdData.reqId,pwd).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(  { onResetPwdResult(activity, it) }, {onResetPwdError(activity, it)})
                    else
                        activity.getIBaseActivity().dismissPGDialog()
                }
            }
        }

        private fun onSignUpCodeVerified(
            activity: InputPasswordActivity,
            pwd: String,
            signResult: ApiResponse
        ) {
            activity.getIBaseActivity().dismissPGDialog()
            // A returnCode of 0 means the fixed code was accepted. Only then is the password kept
            // on the request and the profile screen started with the same purpose.
            if (signResult.returnCode == 0) {
                val reqResult = AppConfigManager.getInstance().reqSignUpResult
                reqResult?.password = pwd
                GardeRexUtils.startInputProfilesActivity(activity.getIBaseActivity(),activity.mPurpose)
            } else {
                val rsDes = signResult.description
                activity.hintError(rsDes)
            }
        }

        private fun onResetPwdResult(activity: InputPasswordActivity, data: ResetPwdData) {
            activity.getIBaseActivity().dismissPGDialog()
            // On returnCode 0 the saved password is cleared. If the reset request carries a phone,
            // the saved account with that phone has its password blanked, and the account list is
            // then persisted.
            if (data.returnCode == 0) {
                AppConfigManager.getInstance().password = ""
                val phone = AppConfigManager.getInstance().getmReqsetPwdData().phone
                if (phone.isNotEmpty()) {
                    for (info: AccountInfo in AppConfigManager.getInstance().accountInfos) {
                        if (phone == info.phone) {
                            info.pwd = ""
                            // Stops at the first account whose phone matches, so later duplicates
                            // keep their stored password.
                            break
                        }
                    }
                    AppConfigManager.getInstance().saveAccountInfos()
                }
                activity.getIBaseActivity().showToast(R.string.password_reset_success)
                activity.startActivity(Intent(activity, BoxTalkResetPwdSuccessActivity::class.java))
                // Finishing removes this screen, so back does not return to the password form.
                activity.finish()
            } else {
                val rsDes = data.description
                activity.hintError(rsDes)
            }
        }

        private fun onResetPwdError(activity: InputPasswordActivity, it: Throwable?) {
            activity.getIBaseActivity().dismissPGDialog()
            Log.w("InputPasswordActivity", "reset password failed:" + it?.message)
            // The throwable is nullable, so the hint falls back from message to toString to an
            // empty string; an empty string clears the hint instead of showing an error.
            activity.hintError(it?.message ?: it?.toString() ?: "")
        }

        private fun onEditorAction(activity: InputPasswordActivity, it: TextViewEditorActionEvent) {
            // Only IME_ACTION_NEXT counts. performClick reuses the button's listener, so the
            // keyboard and the button follow the same submit path.
            if(it.actionId() == EditorInfo.IME_ACTION_NEXT){
                activity.findViewById<LanButton>(R.id.nextStep).performClick()
            }
        }
    }
}
