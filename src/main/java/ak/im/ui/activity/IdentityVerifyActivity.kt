/*
 * Asks the user to re-enter their password before changing the phone number, and offers a
 * forgot-password path that requests a reset SMS code. gotoNext reads the trimmed field and checks
 * it with AppConfigManager on an IO thread. On success it opens ChangePhoneActivity with the
 * returned token and finishes. On a rejected password, showAlert offers a button that clicks the
 * forgetPassword view, so both paths share one SMS-request handler. The EventBus subscription
 * lives from onCreate to onDestroy, so a CloseEvent closes the screen.
 */
package ak.im.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.event.CloseEvent
import app.util.NetworkUtils
import views.ViewUtils
import app.im.R
import ak.im.module.IQException
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import views.visible

@Suppress("NAME_SHADOWING")
class IdentityVerifyActivity:SlideBaseActivity() {
    private var titleView:TextView? = null
    /**
     * Assigned in onCreate; reading any of these lateinit views before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mErrorHintTV:TextView
    private lateinit var mEditText:EditText
    private lateinit var otherOpView:ImageView

    @SuppressLint("CheckResult")
    fun gotoNext(view:View){
        // This local shadows the property, which is why NAME_SHADOWING is suppressed. Because the
        // value is trimmed, a whitespace-only entry is treated as empty.
        val password = password
        if(TextUtils.isEmpty(password)){
            val msg =  ResourceUtils.getString(context,R.string.login_pwd_empty_hint)
            showErrorHint(msg)
            return
        }
        // Both callbacks dismiss this progress dialog before doing anything else.
        iBaseActivity.showPGDialog(R.string.verifying_password)
        AppConfigManager.getInstance().checkPassword(password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    iBaseActivity.dismissPGDialog()
                    val res = it.result
                    // A returnCode of 0 means the password was accepted. The opToken is passed on
                    // under "token_key", and finish() keeps Back from returning to this screen.
                    if(res.returnCode == 0){
                        val intent = Intent(this,ChangePhoneActivity::class.java)
                        intent.putExtra("token_key",it.opToken)
                        startActivity(intent)
                        finish()
                    }else{
                        // For any non-zero code, the server's description is shown in a dialog
                        // that also offers the forgot-password flow.
                        iBaseActivity.closeInput(view)
                        val msg = res.description
                        showAlert(msg)
                    }
                },{
                    iBaseActivity.dismissPGDialog()
                    // An IQException is handed to GardeRexUtils; any other error shows inline,
                    // falling back to a generic server-error string when the message is null.
                    if(it is IQException){
                        GardeRexUtils.handleIQException(it)
                    }else{
                        showErrorHint(it.message ?: ResourceUtils.getString(context,R.string.server_error_try_later))
                    }
                })
    }
    /**
     * The hint starts invisible rather than gone, so showing it does not shift the layout.
     */
    private fun showErrorHint(hint: String) {
        mErrorHintTV.text = hint
        visible(mErrorHintTV)
    }
    /**
     * Single-button dialog used by the SMS-request handler; tapping the button only dismisses it.
     */
    fun hintError(des: String) {
        iBaseActivity.showAlertDialog(des,View.OnClickListener { iBaseActivity.dismissAlertDialog() })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is added, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_verify)
        titleView = find<TextView>(R.id.tv_title_back)
        mErrorHintTV = find<TextView>(R.id.tv_error_hint)
        ViewUtils.invisible(mErrorHintTV)
        mEditText = find<EditText>(R.id.et_pwd)
        otherOpView = find<ImageView>(R.id.iv_other_op)

        ViewUtils.gone(otherOpView)
        titleView?.text = ResourceUtils.getString(context,R.string.identity_verifying)
        titleView?.setOnClickListener {  finish() }
        // Done submits and consumes the event; any other IME action returns false so it is handled
        // by default.
        mEditText.setOnEditorActionListener { v, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE){
                gotoNext(v)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Registering is required for onEventMainThread to receive CloseEvent; it is paired with
        // unregister in onDestroy.
        EventBusUtils.register(this)

        val getSMSCode=find<TextView>(R.id.forgetPassword)
        getSMSCode.setOnClickListener {
            val configMgr=AppConfigManager.getInstance()
            val phone = configMgr.phone
            // With no stored phone there is nowhere to send a code, so the click does nothing.
            if(phone == null || phone.isEmpty()) {
                return@setOnClickListener
            }
            iBaseActivity.showPGDialog(ResourceUtils.getString(context,R.string.waiting))
            configMgr.getRequestAndSMSCodeForResetPwd(phone,0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { reqsetPwdData ->
                                iBaseActivity.dismissPGDialog()
                                // Code 0 stores the response in AppConfigManager and opens
                                // SMS-code entry for "for_reset_pwd". Codes 1 and 2, code 3 and
                                // other codes each map to a message. An unknown code with an empty
                                // description falls back to the generic server error.
                                if (reqsetPwdData.returnCode == 0) {
                                    AppConfigManager.getInstance().setmReqsetPwdData(reqsetPwdData)
                                    GardeRexUtils.startInputSMSCodeActivity(iBaseActivity,
                                            "for_reset_pwd")
                                } else if(reqsetPwdData.returnCode == 1) {
                                    if (reqsetPwdData.description != null) {
                                        hintError(reqsetPwdData.description)
                                    } else {
                                        hintError(ResourceUtils.getString(context,R.string.server_error_try_later))
                                    }
                                }else if(reqsetPwdData.returnCode == 2){
                                    hintError(ResourceUtils.getString(context,R.string.check_connection))
                                }else if(reqsetPwdData.returnCode == 3){
                                    hintError(ResourceUtils.getString(context,R.string.varified_verf_code_fail))
                                }
                                else{
                                    if(reqsetPwdData.description.isNullOrEmpty()){
                                        hintError(ResourceUtils.getString(context,R.string.server_error_try_later))
                                    }
                                    else hintError(reqsetPwdData.description)
                                }
                            },
                            { e ->
                                iBaseActivity.dismissPGDialog()
                                // A transport failure is reported as a server error when the
                                // device has a network, otherwise as a connection problem.
                                if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                                    hintError(ResourceUtils.getString(context,R.string.server_error_try_later))
                                } else {
                                    hintError(ResourceUtils.getString(context,R.string.check_connection))
                                }
                                Log.i("ModifyPasswordActivity", "getRequestAndSMSCodeForResetPwd failed " + ".reason is " + e.message)
                            })
        }


    }
    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * MAIN thread mode lets finish() run on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e:CloseEvent){
        finish()
    }
    /**
     * The forget_pwd button looks up forgetPassword again and clicks it, reusing the SMS-request
     * handler; cancel only closes the dialog.
     */
    fun showAlert(str: String) {
        iBaseActivity.showAlertDialog(str,
                ResourceUtils.getString(context,R.string.forget_pwd),
                ResourceUtils.getString(context,R.string.cancel),
                View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                    val forgetPwdBtn = find<TextView>(R.id.forgetPassword)
                    forgetPwdBtn.performClick()
                },
                View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                })
    }
    // 129 = hidden password text, 145 = visible password text
    fun switchPwd(view: View){
        val pwd = password
        // For example, hidden 129 becomes visible 145 with the open-eye icon, and any other value
        // becomes 129.
        if(mEditText.inputType == 129){
            mEditText.inputType = 145
            (view as ImageView).setImageResource(R.drawable.ic_gray_open_eye)
        } else {
            (view as ImageView).setImageResource(R.drawable.ic_gray_close_eye)
            mEditText.inputType = 129
        }
        // After the input type changes, the cursor is moved to the end of non-empty text.
        if(TextUtils.isEmpty(pwd).not()){
            mEditText.setSelection(mEditText.text.length,mEditText.text.length)
        }
    }

    /**
     * Trimmed on every read: " ab " gives "ab".
     */
    val password: String
        get() {
            return mEditText.text.toString().trim()
        }
}
