package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import com.alibaba.fastjson.JSON
import ak.smack.AKLoginException
import ak.smack.EnvironmentResult
import ak.view.AKeyDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.view.ViewGroup
import app.im.R
import app.event.EventMessage
import ak.im.utils.EventBusUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.presenter.impl.LoginPresenterImpl
import im.ui.view.AccountListAdapter
import im.ui.view.ClearEditText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import views.LoginView

/**
 * The login screen: an account (or one of those that logged in here before) and a password,
 * logged in through XMPPConnectionManager. Success opens the main screen; anything else shows
 * the login presenter's dialog.
 */
class AKeyLauncherActivity : OldActivity(), LoginView {
    var resultDialog: AKeyDialog? = null
    private lateinit var presenter: LoginPresenterImpl
    private lateinit var accountInput: ClearEditText
    private lateinit var codeInput: ClearEditText
    private var accountPopup: PopupWindow? = null
    /** The privacy notice popup while it is shown. */
    var privacyPopupwindow: PopupWindow? = null
    private var loginDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_akey_launcher)
        EventBusUtils.register(this)
        presenter = LoginPresenterImpl(this)
        accountInput = findViewById(R.id.accountInput)
        codeInput = findViewById(R.id.codeInput)
        findViewById<View>(R.id.tv_server).setOnClickListener { GardeRexUtils.startChooseEnterpriseActivity(this, "scan_server") }
        // the server choice for a sign-up, which goes on with the phone's input
        findViewById<View>(R.id.tv_sign_up_server).setOnClickListener { GardeRexUtils.startChooseEnterpriseActivity(this, "for_sign_up") }
        val accounts = AppConfigManager.getInstance().accountInfos
        if (accounts.isNotEmpty()) accountInput.setText(accounts[0].phone)
        findViewById<View>(R.id.iv_account_list).setOnClickListener { toggleAccountList(it) }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
        findViewById<View>(R.id.forgetPassword).setOnClickListener {
            startActivity(Intent(this, BonchatForgetPwdActivity::class.java).putExtra("phone", accountInput.text?.toString()?.trim()))
        }
        findViewById<View>(R.id.tv_sign_up).setOnClickListener {
            // opened by the box's master check: the account signed up on the box becomes its master
            if (app.im.BroadcastActions.LAUNCHER_PURPOSE == intent.getStringExtra("purpose")) {
                startActivity(Intent(this, BoxTalkRegisterActivity::class.java).putExtra("purpose", app.im.BroadcastActions.REGISTER_FOR_MASTER))
            } else if (!AppConfigManager.isSupportRegisterUser()) {
                // the server takes no sign-up of its own: the user applies for an account
                startActivity(Intent(this, AccountApplyActivity::class.java))
            } else {
                startActivity(Intent(this, BeepRegisterActivity::class.java))
            }
        }
    }

    /**
     * Opens the database of the account that logged in here last, for work that needs it before
     * a login; false when no account logged in yet or the database cannot be opened.
     */
    fun initDatabase(): Boolean {
        val username = AppConfigManager.getInstance().username
        if (username.isNullOrEmpty()) return false
        return try {
            ak.db.DataBaseHelper.initDBHelper(this, AppConfigManager.getInstance().oldUsername, username, 106)
            ak.db.DataBaseHelper.getDataBaseHelper() != null
        } catch (e: Exception) {
            ak.im.utils.Log.w("AKeyLauncherActivity", "database not opened: ${e.message}")
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // on each return, so that a server chosen from this line shows
        findViewById<TextView>(R.id.tv_server).text =
            ResourceUtils.getString(this, R.string.login_server, AppConfigManager.getInstance().serverHost)
        presenter.checkLoginStatusAndHintIfNecessary()
    }

    private fun toggleAccountList(anchor: View) {
        val shown = accountPopup
        if (shown != null && shown.isShowing) {
            shown.dismiss()
            return
        }
        val list = ListView(this)
        list.adapter = AccountListAdapter(AppConfigManager.getInstance().accountInfos, this)
        list.setOnItemClickListener { _, _, position, _ ->
            accountInput.setText(AppConfigManager.getInstance().accountInfos[position].phone)
            codeInput.setText("")
            accountPopup?.dismiss()
        }
        val popup = PopupWindow(list, accountInput.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.showAsDropDown(accountInput)
        accountPopup = popup
    }

    /** Asks before forgetting an account of the list. */
    fun showDialog(adapter: AccountListAdapter, position: Int) {
        val accounts = AppConfigManager.getInstance().accountInfos
        val account = accounts[position].phone
        iBaseActivity.showAlertDialog(ResourceUtils.getString(this, R.string.delete_account_hint, account), {
            accounts.removeAt(position)
            AppConfigManager.getInstance().saveAccountInfos()
            adapter.notifyDataSetChanged()
        }, null)
    }

    private fun login() {
        val account = accountInput.text?.toString()?.trim() ?: ""
        val password = codeInput.text?.toString() ?: ""
        if (account.isEmpty()) {
            iBaseActivity.showToast(R.string.please_input_account)
            return
        }
        if (password.isEmpty()) {
            iBaseActivity.showToast(R.string.please_input_password)
            return
        }
        iBaseActivity.closeInput()
        iBaseActivity.showPGDialog(getString(R.string.logging_in))
        Observable.fromCallable { XMPPConnectionManager.getInstance().login(account, password) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result -> onLoginResult(account, result) }
            .also { loginDisposable = it }
    }

    private fun onLoginResult(account: String, result: EnvironmentResult) {
        iBaseActivity.dismissPGDialog()
        if (!result.isSuccess) {
            presenter.handleLoginResult(result)
            return
        }
        AppConfigManager.getInstance().rememberAccount(account)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun resultDialog(): AKeyDialog {
        val dialog = resultDialog ?: AKeyDialog(this).also { resultDialog = it }
        dialog.setTitle(AKApplication.getAppName())
        dialog.setPositiveButton(getString(R.string.ok)) { dialog.dismiss() }
        return dialog
    }

    override fun showLoginResultDialog(loginResult: String?, code: Int) {
        val dialog = resultDialog()
        dialog.setMessage(loginResult)
        dialog.show()
    }

    override fun dismissLoginResultDialog() {
        resultDialog?.dismiss()
    }

    override fun showLoginResultDialogHasDetailErrorInfo(loginException: AKLoginException?, connectionLevel: Int) {
        val dialog = resultDialog()
        dialog.setTitle(getString(R.string.cannot_reach_server))
        dialog.setMessage(AKLoginException.getStr(loginException))
        dialog.show()
    }

    override fun showUpgradeHintDialog(version: String?) {
        val dialog = resultDialog()
        dialog.setMessage(version)
        dialog.show()
    }

    /** The one-tap phone login gave no token: the account form stays the way to log in. */
    fun onTokenFailed(result: String?) {
        Log.i(TAG, "one key token failed: $result")
        AppConfigManager.getInstance().oneKeyToken = ""
    }

    /**
     * The one-tap phone login answered: with code 600000 its token is kept for the login that
     * follows; other codes (such as the page opening) only report progress.
     */
    fun onTokenSuccess(result: String?) {
        val json = try { JSON.parseObject(result ?: "") } catch (e: Exception) { null }
        val code = json?.getString("code")
        Log.i(TAG, "one key token result code: $code")
        if (code == "600000") AppConfigManager.getInstance().oneKeyToken = json?.getString("token") ?: ""
    }

    /**
     * A sign-up finished ("auto_login_after_sign_up"): the new account logs in with the login key
     * it saved and the password typed for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EventMessage) {
        if (event.message != "auto_login_after_sign_up") return
        val signUp = AppConfigManager.getInstance().reqSignUpResult
        AppConfigManager.getInstance().reqSignUpResult = null
        accountInput.setText(AppConfigManager.getInstance().loginKey)
        codeInput.setText(signUp?.password ?: "")
        if (!signUp?.password.isNullOrEmpty()) login()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        presenter.destroy()
        loginDisposable?.dispose()
        accountPopup?.dismiss()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AKeyLauncherActivity"
    }
}
