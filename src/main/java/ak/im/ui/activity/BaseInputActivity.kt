/*
 * Base for input screens of the sign-up and password-reset flows. onCreate reads the "purpose"
 * extra and registers on the event bus; a SignUpEvent or ResetPwdEvent finishes the screen only
 * when the purpose matches, and onDestroy unregisters and disposes the inherited disposable.
 * handleResetPwdResult turns a server return code into either the next step or a hint shown by the
 * subclass's showHint or hintError.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.TextView
import app.event.ResetPwdEvent
import app.event.SignUpEvent
import app.im.R
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseInputActivity : SlideBaseActivity() {
    private var purpose: String? = null

    /**
     * Code 0 stores the data in AppConfigManager and, unless startInputSmsCode is false, opens SMS
     * code input with this screen's purpose. Code 1 shows the description, falling back to a
     * server error only when it is null. Codes 2 and 3 show fixed hints. Any other code, say 5,
     * shows the description, or the server error when it is null or empty.
     */
    protected fun handleResetPwdResult(data: ResetPwdData, startInputSmsCode: Boolean = true) {
        if (data.returnCode == 0) {
            AppConfigManager.getInstance().setmReqsetPwdData(data)
            if (startInputSmsCode)
                //需要验证短信验证码
            {
                GardeRexUtils.startInputSMSCodeActivity(getIBaseActivity(), purpose)
            }
        } else if (data.returnCode == 1) {
            if (data.description != null) {
                hintError(data.description)
            } else {
                showHint(R.string.server_error_try_later)
            }
        } else if (data.returnCode == 2) {
            showHint(R.string.check_connection)
        } else if (data.returnCode == 3) {
            showHint(R.string.varified_verf_code_fail)
        } else {
            if (data.description.isNullOrEmpty()) {
                showHint(R.string.server_error_try_later)
            } else {
                hintError(data.description)
            }
        }
    }

    protected abstract fun showHint(hintRes: Int)

    protected abstract fun hintError(error: String)

    protected fun getMPurpose(): String? {
        return purpose
    }

    /** The purpose ("for_sign_up", "for_reset_pwd") the screen was opened for. */
    val mPurpose: String?
        @JvmName("purposeOfScreen") get() = purpose

    protected fun isForResetPwd(): Boolean {
        return ("for_reset_pwd" == purpose)
    }

    protected fun isForSignUp(): Boolean {
        return ("for_sign_up" == purpose)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and any subclass layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Null when the extra is missing; then both purpose checks are false and neither event
        // finishes the screen.
        purpose = intent.getStringExtra("purpose")
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        // Unregistered first, so no event reaches the screen while it is being torn down.
        EventBusUtils.unregister(this)
        disposable?.dispose()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SignUpEvent) {
        if (isForSignUp()) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is set again on every onStart, and find throws when the layout has no
        // tv_title_back.
        this.find<TextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ResetPwdEvent) {
        if (isForResetPwd()) {
            finish()
        }
    }
}
