/*
 * Lets the user change the account password, or start a reset by SMS code from the forget-password
 * link. A change first checks the fields locally. It then asks AppConfigManager to verify the old
 * password with the server. Only when that check returns code 0 does it send the new password
 * through Smack's AccountManager on the current XMPP connection, off the main thread. The
 * forget-password link instead requests an SMS code for the stored phone and opens the code entry
 * screen. A broadcast receiver, registered only between onResume and onPause, recolors the title
 * bar from the current secMode on each update-title broadcast.
 */
package ak.im.ui.activity

import app.im.R
import app.im.BroadcastActions
import ak.im.module.IQException
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.resources.Md5Utils
import app.util.NetworkUtils
import views.visible
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.iqregister.AccountManager

/**
 * 修改密码界面
 */
class ModifyPasswordActivity : SwipeBackActivity(){
    private var titleBack:TextView? = null
    private var modifyButton: Button? = null
    private lateinit var activityContext:Context
    private var oldPasswordInput:EditText? = null
    private var newPasswordInput:EditText? = null
    private var confirmPasswordInput:EditText? = null

    /**
     * Acts only on ACTION_UPDATE_TITLE_BAR; because it is unregistered in onPause, broadcasts sent
     * while the screen is paused are missed, which is why onResume recolors the bar itself.
     */
    private val receiver= object :BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action=intent.action
            if (BroadcastActions.ACTION_UPDATE_TITLE_BAR==action){
             updateTitleColor()
            }
        }
    }
    /**
     * Replaces each inserted chunk with its trimmed form, so spaces at the ends of a keystroke or
     * paste are dropped while inner ones stay: pasting " ab c " inserts "ab c", and a typed single
     * space inserts nothing.
     */
    private val trimFilter=InputFilter { source, _, _, _, _, _ -> source.trim() }
    val trimInputFilter :InputFilter
      get() = trimFilter

    /**
     * Must run after setContentView, since every view is looked up by id in that layout and the
     * casts and !! fail on a missing view.
     */
    private fun init() {
        activityContext = this
        titleBack = findViewById<View>(R.id.tv_title_back) as TextView
        titleBack!!.setOnClickListener {finish()  }
        modifyButton = findViewById<View>(R.id.modify_btn) as Button
        modifyButton!!.setOnClickListener {  attemptModifyPassword() }
        oldPasswordInput = findViewById<View>(R.id.old_password_input_txt) as EditText
        newPasswordInput=findViewById<View>(R.id.new_pwd_1) as EditText
        confirmPasswordInput=findViewById<View>(R.id.new_pwd_2) as EditText
        // Any edit to either new-password field resets the rule hint to light gray, undoing the
        // red that validateInputs sets when checkAKPwd rejects the new password.
        val textWatcher=object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val tip = findViewById<CustomTextView>(R.id.pwd_error_hint)
                tip.setTextColor(resources.getColor(R.color.lightgray))
            }

        }
        newPasswordInput?.addTextChangedListener(textWatcher)
        confirmPasswordInput?.addTextChangedListener(textWatcher)

        val forgetPwd = findViewById<View>(R.id.forgetPassword) as TextView
        forgetPwd.visible()
        forgetPwd.setOnClickListener {
            val appMgr = AppConfigManager.getInstance()
            val phone = appMgr.phone
            // With no stored phone the tap does nothing, showing neither a dialog nor a message.
            if (phone.isNullOrEmpty()) return@setOnClickListener
            iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            // Runs on the io scheduler and delivers on the main thread, where the progress dialog
            // is dismissed before the result code is handled.
            appMgr.getRequestAndSMSCodeForResetPwd(phone,0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ reqsetPwdData ->
                        iBaseActivity.dismissPGDialog()
                        // Code 0 opens the SMS code screen with the "for_reset_pwd" tag after the
                        // response is stored; 1 and any unlisted code show the server's
                        // description when present, else a generic server error.
                        when(reqsetPwdData.returnCode){
                            0 ->{//成功
                                AppConfigManager.getInstance().setmReqsetPwdData(reqsetPwdData)//保存相关数据到 AppConfigManager 里面
                                GardeRexUtils.startInputSMSCodeActivity(iBaseActivity,"for_reset_pwd")
                            }
                            1 ->{//服务器发生错误
                                if (reqsetPwdData.description!=null){
                                    hintError(reqsetPwdData.description)
                                }else{
                                    hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
                                }
                            }
                            2->{//与服务器链接发送错误
                                hintError(ResourceUtils.getString(context, R.string.check_connection))
                            }
                            3->{
                                hintError(ResourceUtils.getString(context, R.string.varified_verf_code_fail))
                            }
                            else ->{//其他异常
                            if(reqsetPwdData.description.isNullOrEmpty()) hintError(ResourceUtils.getString(context, R.string.server_error_try_later)) else hintError(reqsetPwdData.description)
                            }
                        }
                    }, { throwable ->
                        throwable.printStackTrace()
                        iBaseActivity.dismissPGDialog()
                        // A thrown error is reported as a server error when the device has a
                        // physical network, otherwise as a connection problem.
                        if (NetworkUtils.isNetWorkAvailableInPhysical())hintError(ResourceUtils.getString(context, R.string.server_error_try_later)) else hintError(ResourceUtils.getString(context, R.string.check_connection))
                        Log.i("ModifyPasswordActivity","getRequestAndSMSCodeForResetPwd failed .reason is ${throwable.message}")
                    })
        }
    }
    /**
     * Picks the sec colors and selector only when secMode equals "running_switch_on"; any other
     * value, null included, gives the unsec ones.
     */
    private fun updateTitleColor(){
        val v = findViewById<View>(R.id.main_head)
        if ("running_switch_on" == AKeyManager.getInstance().secMode) {
            v?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            titleBack?.setBackgroundResource(R.drawable.sec_title_selector)

        } else {
            v?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            titleBack?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }
    /**
     * 对文本框数据进行校验
     */
    private fun validateInputs():Boolean{
        // Checks run in order and stop at the first failure: empty old, new or confirm field (each
        // with its own message), new not matching confirm, new equal to old, then checkAKPwd on
        // the new password.
        val oldPwdErrorTxt = ResourceUtils.getString(context, R.string.old_pwd)
       if (GardeRexUtils.isEmpty(oldPasswordInput!!,oldPwdErrorTxt)) return false
        val newPwdErrorTxt = ResourceUtils.getString(context, R.string.new_pwd)
        if (GardeRexUtils.isEmpty(newPasswordInput!!,newPwdErrorTxt)) return false
        val confirmePwdErrorTxt = ResourceUtils.getString(context, R.string.input_new_pwd_again)
        if (GardeRexUtils.isEmpty(confirmPasswordInput!!,confirmePwdErrorTxt)) return false
        val oldPwd = oldPasswordInput!!.text.toString()
        val newPwd = newPasswordInput!!.text.toString()
        val rePwd = confirmPasswordInput!!.text.toString()
        val newPwdHash = Md5Utils.MD5Encode(newPwd)
        val oldPwdHash = Md5Utils.MD5Encode(oldPwd)
        if(newPwd!=rePwd){
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_mismatch))
            return false
        }
        // Old and new are compared by their MD5 digests; equal texts give equal digests, so
        // entering the current password again as the new one is refused with a toast.
        if (newPwdHash == oldPwdHash) {
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_old_same))
            return false
        }
        val valid = GardeRexUtils.checkAKPwd(newPwd)
        val tip = findViewById<CustomTextView>(R.id.pwd_error_hint)
        // A rule failure shows no toast; it only turns the hint red, and the hint stays red until
        // either new-password field is edited.
        if (!valid) {
            tip.setTextColor(resources.getColor(R.color.red))
        }
        return valid
    }
    /**
     * 请求修改当前密码
     */
    private fun attemptModifyPassword() {
        // The empty-field checks run here and again inside validateInputs; either way, an empty
        // field stops the change before any network call.
        val oldPwdErrorTxt = ResourceUtils.getString(context, R.string.old_pwd)
        if (GardeRexUtils.isEmpty(oldPasswordInput!!,oldPwdErrorTxt)) return
        val newPwdErrorTxt = ResourceUtils.getString(context, R.string.new_pwd)
        if (GardeRexUtils.isEmpty(newPasswordInput!!,newPwdErrorTxt)) return
        val confirmePwdErrorTxt = ResourceUtils.getString(context, R.string.input_new_pwd_again)
        if (GardeRexUtils.isEmpty(confirmPasswordInput!!,confirmePwdErrorTxt)) return
        //校验新旧密码
        if (!validateInputs()) return
        //先访问服务器认证旧密码是否正确
        iBaseActivity.showPGDialog(R.string.verifying_password)
        val appMgr = AppConfigManager.getInstance()
        appMgr.checkPassword(oldPasswordInput!!.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ checkPasswordBeans ->
                    iBaseActivity.dismissPGDialog()
                    val checkPasswordData = checkPasswordBeans.result
                    // Only returnCode 0 from the old-password check proceeds; any other code shows
                    // the server's description as a toast.
                    if (checkPasswordData.returnCode == 0){
                        val waitTitle = ResourceUtils.getString(context, R.string.please_wait)
                        val nPwd = newPasswordInput!!.text.toString().trim()
                        // The map turns the blocking changePassword call into a result code on the
                        // io scheduler: 0 on success, 6 when Smack throws an XMPPException, 7 for
                        // any other exception. Because the map catches these, the error callback
                        // below sees only failures outside it.
                        Observable.just(nPwd)
                                .map {
                                    try {
                                        val conn = XMPPConnectionManager.getInstance().connection
                                        // The app's connection has no TLS of its own; Smack asks to be told.
                                        AccountManager.getInstance(conn).sensitiveOperationOverInsecureConnection(true)
                                        AccountManager.getInstance(conn).changePassword(it)
                                        0
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Log.d("ModifyPasswordActivity",e.message)
                                        if (e is XMPPException) 6 else 7
                                    }
                                }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ it ->
                                    iBaseActivity.dismissPGDialog()
                                    // 0 shows success and closes the screen; 6 reports the server
                                    // as unavailable and 7 a sync error.
                                    when (it) {
                                        0 -> {
                                            iBaseActivity.showToast(R.string.password_alter_success)
                                            finish()
                                        }
                                        5, 6 -> iBaseActivity.showToast(R.string.message_server_unavailable)
                                        7 -> iBaseActivity.showToast(R.string.lng_syncall_erro)
                                    }
                                }, { throwable ->
                                    throwable.printStackTrace()
                                    Log.d("www",throwable.message)
                                    iBaseActivity.dismissPGDialog()
                                    iBaseActivity.showToast(R.string.lng_syncall_erro)
                                } )
                        // Shown after subscribing, yet before any result arrives: the result is
                        // posted to the main thread, which is busy running this callback, so the
                        // dismiss above comes later.
                        iBaseActivity.showPGDialog(waitTitle,
                                ResourceUtils.getString(context, R.string.in_modify_pwd))
                    }else{
                        iBaseActivity.showToast(checkPasswordData.description)
                    }

                }, { throwable ->
                    iBaseActivity.dismissPGDialog()
                    // IQException failures go to GardeRexUtils.handleIQException; anything else
                    // shows its message, or a generic server error when the message is null.
                    if (throwable is IQException){
                        GardeRexUtils.handleIQException(throwable)
                    }else {
                        iBaseActivity.showToast(throwable.message ?: ResourceUtils.getString(context, R.string.server_error_try_later))
                    }
                })

    }

 /**
  * Shows des in an alert dialog whose button just dismisses it.
  */
 fun hintError(des:String){
     iBaseActivity.showAlertDialog(des){
         iBaseActivity.dismissAlertDialog()
     }
 }
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before content is set, so it precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modify_password_layout_activity)
        init()
        // setFilters replaces each field's filter array, so the trim filter becomes the only
        // filter on the three password fields.
        val filters= arrayOf(trimInputFilter)
        findViewById<ClearEditText>(R.id.old_password_input_txt).setFilters(filters)
        findViewById<ClearEditText>(R.id.new_pwd_1).setFilters(filters)
        findViewById<ClearEditText>(R.id.new_pwd_2).setFilters(filters)
    }

    override fun onDestroy() {
        // Closes any progress dialog still showing from a pending request before the activity is
        // torn down.
        iBaseActivity.dismissPGDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val filter= IntentFilter()
        filter.addAction(BroadcastActions.ACTION_UPDATE_TITLE_BAR)
        GardeRexUtils.registerNewReceiver(this,receiver,filter)
        // Recolors at once, since title-bar broadcasts sent while the screen was paused were not
        // received.
        updateTitleColor()
    }
    companion object

}
