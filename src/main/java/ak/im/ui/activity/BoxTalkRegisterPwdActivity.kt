/*
 * Collects a nickname and password to finish a pending sign-up, then submits it and hands off to
 * automatic login. The trimmed password and nickname are written into the shared sign-up request
 * held by AppConfigManager, and the reqId, userName and phone in that request are read from it,
 * not set here. register() runs local checks first, then a remote nickname check, then the sign-up
 * call. One TextWatcher, shared by both inputs, drives the continue button's enabled state and
 * resets the red error hint, with isRed remembering that a reset is due.
 */
package ak.im.ui.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import app.event.EventMessage
import app.im.R
import app.resources.Md5Utils
import app.util.NetworkUtils
import ak.im.module.SignUpBuilder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import com.alibaba.fastjson.JSONArray
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

//输入密码界面,或者输入用户名界面
class BoxTalkRegisterPwdActivity : ForbiddenBackActivity() {
    private val tag = "BoxTalkRegisterPwdActivity"
    /**
     * Set when a failed password check turns the hint red, so the next text change restores the
     * gray color once instead of on every keystroke.
     */
    var isRed = false
    /**
     * Cap on nickname characters, enforced by the input filter and inserted into the hint and the
     * overflow toast.
     */
    private val nickNameMaxLength = 128
    /**
     * Runs AKTools.checkAKPwd on the trimmed password; a positive result is a string resource
     * naming the failure, which is logged while the hint turns red. Only a passing password is
     * copied into the shared sign-up request, so register() must call this before building the
     * request.
     */
    private fun validatePassword(): Boolean {
        val password = findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
        val res = AKTools.checkAKPwd(password)

        if (res > 0) {
            Log.w(tag, "check password filed:" + getString(res))
            findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(Color.parseColor("#F44C4C"))
            isRed = true
            return false
        }

        AppConfigManager.getInstance().reqSignUpResult?.password = password
        return true
    }

    fun getNickNameLength(): Int {
        return nickNameMaxLength
    }

    fun initView() {
        AKTools.addClickListenerForPasswordSwitch(findViewById(R.id.codeInput), findViewById(R.id.displayHideSwitch))
        // Back goes through shouldInterceptBack instead of closing the screen directly.
        findViewById<View>(R.id.back)?.setOnClickListener {
            shouldInterceptBack()
        }
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Continue is enabled when the password has at least 8 characters or the
                    // nickname is non-empty; either condition alone is enough, so register() still
                    // checks both.
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled =
                        ((findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty() && (findViewById<ClearEditText>(R.id.codeInput).text.length > 7)) || (findViewById<ClearEditText>(R.id.nickNameInput).text.isNotEmpty()))
                }
                if (isRed) {
                    isRed = false
                    findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(ContextCompat.getColor(this@BoxTalkRegisterPwdActivity, R.color.gray_c7))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.nickNameInput).hint = (ResourceUtils.getString(getContext(), R.string.boxtalk_input_name, nickNameMaxLength))
        findViewById<ClearEditText>(R.id.nickNameInput).addTextChangedListener(textWatcher)
        //输入的昵称字数做限制
        findViewById<ClearEditText>(R.id.nickNameInput).filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            var forTemp: CharSequence = source
            // Rejects or truncates inserted text so the nickname stays within nickNameMaxLength,
            // measured against the whole current text. Example: with 120 characters present, a 10
            // character paste gives 130 >= 128, so only the first 8 are kept; with 128 already
            // present, the input is dropped and a toast is shown.
            if (source.isNotEmpty()) {
                if (findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length >= nickNameMaxLength) {
                    getIBaseActivity().showToast(ResourceUtils.getString(getContext(), R.string.code_login_11, nickNameMaxLength))
                    forTemp = ""
                } else if ((findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length + source.length) >= nickNameMaxLength) {
                    forTemp = source.subSequence(0, nickNameMaxLength - findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length).toString()
                }
            }
            forTemp
        })
        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener {
            register()
        }
        //用户输入的密码过滤掉首尾空格
        findViewById<ClearEditText>(R.id.codeInput).filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            source.trim()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be requested before content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_register_pwd)
        // initView looks views up by id, so it must run after setContentView.
        initView()
        this.setDrop(true)
    }

    @SuppressLint("CheckResult")
    fun register() {
        // Checks run in this order: empty nickname, locally banned nickname, network availability,
        // then the password; each failure shows a dialog and returns before any request is sent.
        val nickName = findViewById<ClearEditText>(R.id.nickNameInput).text.toString().trim()
        if (nickName.isEmpty()) {
            val errorMessage = ResourceUtils.getString(getContext(), R.string.nickname_not_null)
            showErrorDialog(errorMessage)
            return
        }
        if (AKCAppConfiguration.isNickBan(nickName)) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(getContext(), R.string.lng_nickname_contain_sensitive), ResourceUtils.getString(getContext(), R.string.ensure), { getIBaseActivity().dismissAlertDialog() }, true)
            return
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(getContext(), R.string.please_check_your_network_configure),
                    { getIBaseActivity().dismissAlertDialog() })
            return
        }

        //以下是验证密码
        if (!validatePassword()) {
            return
        }


        val nickNames = JSONArray()
        nickNames.add(nickName)
        // The nickname is sent as a one-element JSON array to the remote check; a true result
        // shows the check_string_name alert and stops, while false continues with sign-up.
        GardeRexUtils.checkNickName(bindAutoDispose(), bindAutoDispose(), nickNames, "mx_userNickname", null, true) {
            if (it) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(getContext(), R.string.check_string_name)) {
                    getIBaseActivity().dismissAlertDialog()
                }
            } else {
                val nickNameInput = findViewById<ClearEditText>(R.id.nickNameInput)
                val inputNickName = nickNameInput?.text.toString().trim()
                var isCancelTimer = false

                // This progress dialog stays up until one of the two subscribe callbacks dismisses
                // it.
                getIBaseActivity().showPGDialog(R.string.please_wait)

                // The block below runs only when a sign-up request already exists; the builder
                // copies reqId, userName and the password stored by validatePassword from it.
                AppConfigManager.getInstance().reqSignUpResult?.apply result@{
                    this.nickname = nickName
                    AppConfigManager.getInstance().phone = phone
                    AppConfigManager.getInstance().doRealSignUp(SignUpBuilder().apply {
                        reqId = this@result.reqId
                        password = this@result.password
                        userName = this@result.userName
                        nickname = this@result.nickname
                        // bindingAkeyWhenSignUp returns an array whose index 0 is sent as keydata
                        // and index 1 as sn.
                        val keyData = AKeyManager.getInstance().bindingAkeyWhenSignUp()
                        keydata = keyData[0]
                        sn = keyData[1]
                        emailAddress = ""//忽略邮件地址
                        weChatNickName = inputNickName//微信名字
                        bdsId = ""//忽略
                        thurayaId = ""
                        whatsAppId = ""
                    })
                            .map {
                                // Runs on the io scheduler before results reach the main thread,
                                // so username and phone are stored only when returnCode is 0.
                                if (it.returnCode == 0) {
                                    AppConfigManager.getInstance().reqSignUpResult?.apply {
                                        AppConfigManager.getInstance().username = userName
                                        AppConfigManager.getInstance().phone = phone
                                    }
                                }
                                it
                            }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .`as`(bindAutoDispose())
                            .subscribe({
                                run {
                                    isCancelTimer = true
                                    getIBaseActivity().dismissPGDialog()

                                    // A nonzero returnCode shows the server description if
                                    // present, otherwise a generic failure text, and reports event
                                    // 4 with the code and description to the remote log.
                                    if (it.returnCode != 0) {
                                        Log.w(tag, "check error:" + it.description)
                                        if (it.description != null && it.description!!.isNotEmpty())
                                            showErrorDialog(it.description!!)
                                        else {
                                            val errorMessage = ResourceUtils.getString(getContext(), R.string.net_err_op_failed)
                                            showErrorDialog(errorMessage)
                                        }
                                        val log = HashMap<String, String>()
                                        log["e"] = "4"
                                        log["res"] = it.returnCode.toString()
                                        log["tex"] = it.description
                                        AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                                    } else {
                                        // On success the screen closes, the password is saved both
                                        // as an MD5 hash and encrypted with the key's public key,
                                        // the phone becomes the login key with category 1, and an
                                        // event asks for automatic login.
                                        finish()
                                        AppConfigManager.getInstance().reqSignUpResult?.apply {
                                            val md5Pwd = Md5Utils.MD5Encode(password)
                                            val encryptedPwd = AKeyManager.getInstance().encryptPasswordByPublicKey(password)
                                            AppConfigManager.getInstance().savePassword(md5Pwd, encryptedPwd)
                                            AppConfigManager.getInstance().loginKey = phone
                                            AppConfigManager.getInstance().loginCategory = 1
                                            EventBusUtils.sendEvent(EventMessage("auto_login_after_sign_up"))
                                        }
                                    }
                                }
                            }, { throwable ->
                                run {
                                    // Transport or parsing failures get the generic message and
                                    // are logged with res 0, which sets them apart from server
                                    // replies with a nonzero returnCode.
                                    getIBaseActivity().dismissPGDialog()
                                    isCancelTimer = true
                                    Log.w(tag, "check error message:" + throwable.message)
                                    GardeRexUtils.logException(throwable)
                                    val errorMessage = ResourceUtils.getString(getContext(), R.string.net_err_op_failed)
                                    showErrorDialog(errorMessage)
                                    val log = HashMap<String, String>()
                                    log["e"] = "4"
                                    log["res"] = "0"
                                    log["tex"] = throwable.message.toString()
                                    AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                                }
                            })

                }
            }
            ""
        }
    }


    /**
     * Alert used for validation and sign-up errors; its single button only dismisses the dialog.
     */
    fun showErrorDialog(error: String) {
        getIBaseActivity().showAlertDialog(error, ResourceUtils.getString(getContext(), R.string.know),
                { getIBaseActivity().dismissAlertDialog() }, true)
    }
}
