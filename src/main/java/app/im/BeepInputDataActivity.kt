/*
 * Collects the account name, nickname and password for the final sign-up step and checks them
 * before calling the server. signUp reads the pending request from AppConfigManager, builds a
 * SignUpBuilder with its reqId and runs doRealSignUp on an IO thread, observing on the main
 * thread. onSignedUp handles the answer. The progress dialog shown before the call is dismissed on
 * both the success and the error path.
 */
package app.im

import ak.im.module.RequestSignUpResult
import ak.im.module.SignUpBuilder
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.ForbiddenBackActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import app.event.EventMessage
import app.resources.Md5Utils
import ak.im.sdk.manager.AKeyManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The last step of signing up, once the code was accepted: the account name, nickname and
 * password; the sign-up goes with the request id of the code.
 */
class BeepInputDataActivity : ForbiddenBackActivity() {
    override fun shouldInterceptBack(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_input_data)
        setDrop(true)
        findViewById<Button>(R.id.account_sign_up).setOnClickListener { signUp() }
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun signUp() {
        val request = AppConfigManager.getInstance().reqSignUpResult
        // Without a pending request there is no reqId to send, so the screen closes silently.
        if (request == null) {
            finish()
            return
        }
        val name = text(R.id.account_username)
        // The password is not trimmed, unlike the name and nickname, so spaces at its ends count
        // and must match the repeat field.
        val password = findViewById<EditText>(R.id.account_password).text.toString()
        // The checks run in order, and only the first failure is shown; an empty nickname is
        // allowed.
        when {
            name.isEmpty() -> getIBaseActivity().showToast(getString(R.string.please_input_account))
            password.isEmpty() -> getIBaseActivity().showToast(getString(R.string.please_input_password))
            password != findViewById<EditText>(R.id.account_password_again).text.toString() ->
                getIBaseActivity().showToast(getString(R.string.account_passwords_differ))
            else -> {
                val builder = SignUpBuilder()
                builder.reqId = request.reqId
                builder.userName = name
                builder.nickname = text(R.id.account_nickname)
                builder.password = password
                getIBaseActivity().showPGDialog(getString(R.string.please_wait))
                // The call runs off the main thread, and its callbacks come back to it because
                // they touch the dialog and toasts.
                addDisposable(AppConfigManager.getInstance().doRealSignUp(builder)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result: RequestSignUpResult -> onSignedUp(result) }, { e ->
                        getIBaseActivity().dismissPGDialog()
                        GardeRexUtils.logException(e)
                        getIBaseActivity().showToast(getString(R.string.net_err_op_failed))
                    }))
            }
        }
    }

    private fun onSignedUp(result: RequestSignUpResult) {
        getIBaseActivity().dismissPGDialog()
        // Any non-zero returnCode is a failure: the server's description is shown and the form
        // stays open for another try.
        if (result.returnCode != 0) {
            getIBaseActivity().showToast(result.description)
            return
        }
        getIBaseActivity().showToast(getString(R.string.account_signed_up))
        finish()
        // as the box's sign-up ends: the password and login key are kept, and the login screen logs in
        AppConfigManager.getInstance().reqSignUpResult?.apply {
            userName = text(R.id.account_username)
            password = findViewById<EditText>(R.id.account_password).text.toString()
            // Stores an MD5 hash of the password together with a copy encrypted by the key's
            // public key.
            AppConfigManager.getInstance().savePassword(Md5Utils.MD5Encode(password),
                AKeyManager.getInstance().encryptPasswordByPublicKey(password))
            AppConfigManager.getInstance().loginKey = userName
            AppConfigManager.getInstance().loginCategory = 0
            EventBusUtils.sendEvent(EventMessage("auto_login_after_sign_up"))
        }
    }
}
