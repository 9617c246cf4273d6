/*
 * Lets the user set a transaction password after checking their account password, and closes when
 * that succeeds. A click on the confirm button first checks the account password. Only if that
 * check passes does it send the user name and both transaction password entries to the wealedger
 * API. The enabled state of the button tracks the text fields for as long as the screen is alive.
 */
package ak.im.modules.redpacket

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.SwipeBackActivity
import ak.im.utils.GardeRexUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import app.redpacket.SettingsHolder
import io.reactivex.Observable
import com.jakewharton.rxbinding2.widget.RxTextView
import kotlinx.android.synthetic.main.activity_set_pwd.*
import app.util.RxTransformers
import api.ApiResponse
import api.WealedgerManager

class WealedgerSettingPWDActivity : SwipeBackActivity() {

    companion object {
        var TAG = "WealedgerSettingPWDActivity"

        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, WealedgerSettingPWDActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title window feature has to be requested before setContentView adds content, so
        // this call stays ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        mIVBack.setOnClickListener { finish() }
        initView()
    }

    override fun onStart() {
        super.onStart()
        finishWhenUnSe()
    }

    private fun initView() {

        mBtnConfirm.setOnClickListener {

            // All four values are read when the button is clicked, not when the screen is built,
            // so edits made up to the click are used.
            val userName = UserManager.getInstance().userMe.name
            val accountPWD = mETAccountPWD.text.toString().trim()
            val transPWD = mETDealPWD.password
            val confirmTransPWD = mETConfirmDealPWD.password

            AppConfigManager.getInstance()
                .checkPassword(accountPWD)
                .flatMap { result ->
                    if (result.result.returnCode != 0) {
                        val resp = ApiResponse()
                        resp.setReturnCode(-1)
                        resp.setDescription(result.result.description)
                        return@flatMap Observable.just(resp)
                    } else {
                        WealedgerManager.getWealedgerAPI().setTransPWD(userName, transPWD, confirmTransPWD)
                    }
                }
                .compose(RxTransformers.applyObservableAsync())
                .`as`(bindAutoDispose()).subscribe(
                    { result ->
                        if (result.returnCode == 0) {
                            // Value 1 is stored through SettingsHolder before the toast and
                            // finish, and only when the server returned code 0.
                            SettingsHolder.newInstance().setSetPWd(1)
                            iBaseActivity.showToast(R.string.ylt_set_transform_pwd_success)
                            finish()
                        } else {
                            iBaseActivity.showToast(result.description)
                        }
                    },
                    { e -> GardeRexUtils.logRXException(e) })
        }

        val accountPwdChanges = RxTextView.textChanges(mETAccountPWD)
        val dealPwdChanges = RxTextView.textChanges(mETAccountPWD)
        // The button is enabled exactly when the account password field is non-empty. The second
        // stream's value is ignored.
        Observable.combineLatest(
            accountPwdChanges,
            dealPwdChanges
        ) { s1, _ -> s1.isNotEmpty() }
            .compose(RxTransformers.applyObservableAsync())
            .`as`(bindAutoDispose()).subscribe(
                { aBoolean -> mBtnConfirm.isEnabled = aBoolean!! }
            )
    }
}
