/*
 * Collects a nickname and optional contact IDs as the last step of sign-up and submits them
 * together with data kept by AppConfigManager. onCreate inflates the layout and wires listeners in
 * initView; the sign-up button, or the keyboard's Next/Done action, validates the nickname and
 * network, disables the inputs, shows a spinner and sends the request on an IO thread. A
 * successful map step copies the user name and phone into AppConfigManager before the main thread
 * opens the success screen and posts a SignUpEvent. Every outcome hides the spinner and shows any
 * error text in hintView, which input changes and onResume clear.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.module.SignUpBuilder
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.SignUpEvent
import app.im.R
import app.util.NetworkUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.ybq.android.spinkit.SpinKitView
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import java.util.concurrent.TimeUnit
import views.gone
import views.visible

class InputProfilesActivity : BaseInputActivity() {

    var titleBack: View? = null

    private lateinit var nameEt: ClearEditText

    private lateinit var signUpBtn: Button

    private lateinit var signUpAnim: SpinKitView

    private lateinit var hintView: TextView

    /**
     * Built on first access, which in this class is disableInputViews, so both toggle helpers
     * share one list; null entries stand for views missing from the layout.
     */
    private val enableViewList by lazy { createEnableViewList() }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView, because initView's find calls look up views
        // in it and the lateinit fields read later depend on them.
        setContentView(getLayoutId())
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Clears any error left from an earlier attempt; hintError still makes the hint view
        // visible, only with empty text.
        hintError("")
    }

    override fun showHint(resId: Int) {
        val hintStr = ResourceUtils.getString(
            this,
            resId
        )
        hintError(hintStr)
    }

    override fun hintError(errorStr: String) {
        hintView.text = errorStr
        visible(hintView)
    }


    /**
     * Must run before any hint or click handler fires, since those read the lateinit fields
     * assigned here.
     */
    private fun initView() {
        titleBack = find(R.id.tv_title_back)
        nameEt = find(R.id.nameInput)
        signUpBtn = find(R.id.signUp)
        signUpAnim = find(R.id.signUpAnim)
        hintView = find(R.id.hintTV)

        val maxLen = 15
        // Caps the nickname at 15 characters, so pasted text is cut to that length before the
        // watcher sees it.
        nameEt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLen))
        nameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Any edit clears the current error; the button is enabled only while at least one
                // character is present, and a null Editable leaves it as it was.
                hintError("")
                if (s != null) {
                    val sl = s.length
                    signUpBtn.isEnabled = sl > 0
                }
            }
        })
        setSignUpClickListener()
        // throttleFirst keeps the first editor action in each window of
        // defaultClickEventResponseTime milliseconds and drops the rest, so repeated key presses
        // give one click.
        RxTextView.editorActionEvents(nameEt)
                .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe {
                    if (it.actionId() == EditorInfo.IME_ACTION_NEXT) {
                        signUpBtn.performClick()
                    }
                }

        setupAgreementText()
        // A second stream on the same field handles the Done action the same way, so either
        // keyboard action triggers the sign-up click.
        RxTextView.editorActionEvents(nameEt)
            .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe {
                if (it.actionId() == EditorInfo.IME_ACTION_DONE) {
                    signUpBtn.performClick()
                }
            }
        // Both links share this one Intent; putExtra replaces the "purpose" extra on each click,
        // so the link tapped last decides what WebViewActivity gets.
        val intent = Intent(
            context,
            WebViewActivity::class.java
        )
        findViewById<CustomTextView>(R.id.tv_policy).setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.tv_privacy).setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }

    }

    private fun setSignUpClickListener() {
        signUpBtn.setOnClickListener {
            // Trimming first means a nickname of only spaces counts as empty and shows the
            // nickname_not_null hint.
            val nickname = nameEt.text.toString().trim()
            if (nickname.isEmpty()) {
                showHint(R.string.nickname_not_null)
                return@setOnClickListener
            } else {
                if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                    val weChatNickName = findViewById<ClearEditText>(R.id.mWeChatET)?.text.toString()
                        .trim()
                    val email = findViewById<ClearEditText>(R.id.mEmailET)?.text.toString()
                        .trim()
                    val BdsId = findViewById<ClearEditText>(R.id.mBDSIDET)?.text.toString()
                        .trim()
                    val Thuraya = findViewById<ClearEditText>(R.id.mThurayaET)?.text.toString()
                        .trim()
                    val WhatsApp = findViewById<ClearEditText>(R.id.mWhtasAppET)?.text.toString()
                        .trim()

                    // Inputs are disabled and the spinner shown before the request starts; every
                    // branch below re-enables the inputs and hides the spinner again.
                    disableInputViews()
                    visible(signUpAnim)
                    val reqSignUpResult =
                        AppConfigManager.getInstance().reqSignUpResult
                    // With no stored request result, the spinner is hidden and the inputs
                    // re-enabled without any hint, so the user can simply tap again.
                    if (reqSignUpResult != null) {
                        // The nickname is saved on the shared request result and then read back
                        // from it into the builder, so both hold the same value.
                        reqSignUpResult.nickname = nickname
                        AppConfigManager.getInstance()
                            .phone = reqSignUpResult.phone
                        AppConfigManager.getInstance()
                            .doRealSignUp(
                                SignUpBuilder().apply {
                                    setReqId(reqSignUpResult.reqId)
                                    setPassword(reqSignUpResult.password)
                                    setUserName(reqSignUpResult.userName)
                                    setNickname(reqSignUpResult.nickname)
                                    // key data and serial number come from one binding call
                                    val data = AKeyManager.getInstance().bindingAkeyWhenSignUp()
                                    setKeydata(data[0])
                                    setSn(data[1])
                                    setEmailAddress(email)
                                    setWeChatNickName(weChatNickName)
                                    setBdsId(BdsId)
                                    setThurayaId(Thuraya)
                                    setWhatsAppId(WhatsApp)
                                }
                            )
                            .map { baseData ->
                                if (baseData.returnCode == 0) {
                                    // Runs on the IO thread before observeOn, so the user name and
                                    // phone are stored in AppConfigManager before the main thread
                                    // reacts to success.
                                    val reqSignUpResult2 =
                                        AppConfigManager.getInstance().reqSignUpResult
                                    if (reqSignUpResult2 != null) {
                                        AppConfigManager.getInstance()
                                            .username = reqSignUpResult2.userName
                                        AppConfigManager.getInstance()
                                            .phone = reqSignUpResult2.phone
                                    }
                                }
                                baseData
                            }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .`as`(bindAutoDispose())
                            .subscribe({ d ->
                                enableInputViews()
                                gone(signUpAnim)
                                // A returnCode of 0 means success; any other code leaves the user
                                // here with the server's description shown as the error.
                                if (d.returnCode == 0) {
                                    startActivity(
                                        Intent(
                                            this@InputProfilesActivity,
                                            SignUpSuccessActivity::class.java
                                        )
                                    )
                                    // The success screen is started before the event is posted, so
                                    // listeners receiving SignUpEvent run after that launch was
                                    // requested.
                                    EventBusUtils.sendEvent(
                                        SignUpEvent()
                                    )
                                } else {
                                    gone(signUpAnim)
                                    Log.w(
                                            "InputNameActivity" ,
                                        "check error:" + d.description
                                    )
                                    val errorPrefix = d.description
                                    hintError(errorPrefix)
                                }
                            }, { e ->
                                gone(signUpAnim)
                                enableInputViews()
                                Log.w("InputNameActivity",
                                    "check error message:" + e.message
                                )
                                GardeRexUtils.logException(e)
                                // Uses the exception message when there is one, otherwise its
                                // toString, so the hint is never left null.
                                hintError(e.message ?: e.toString())
                            })
                    } else {
                        gone(signUpAnim)
                        enableInputViews()
                    }
                } else {
                    showHint(R.string.have_not_accessiable_network)
                }
            }
        }
    }

    /**
     * Turns off every listed view that exists; enableInputViews is the mirror and must be called
     * on every path that ends a request.
     */
    private fun disableInputViews() {
        for (view in enableViewList) {
            if(view == null) continue
            view.isEnabled = false
        }
    }

    private fun enableInputViews() {
        for (view in enableViewList) {
            if(view == null) continue
            view.isEnabled = true
        }
    }

    private fun getLayoutId(): Int {
        return R.layout.activity_input_name
    }

    private fun setupAgreementText() {

        // Tapping the agreement text first requires a chosen server; without one it shows a toast
        // and stops.
        val clickableSpan = object : ClickableSpan() {
            @SuppressLint("CheckResult")
            override fun onClick(view: View) {
                if(AppConfigManager.getInstance().server == null){
                    iBaseActivity.showToast(R.string.pls_choose_a_server)
                    return
                }
                // startDiscover runs on an IO thread, and the policy page opens only after it
                // emits, on the main thread.
                AppConfigManager.getInstance()
                    .startDiscover(AppConfigManager.getInstance().serverId, true, true)!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe {
                        val intent = Intent(context , WebViewActivity::class.java)
                        intent.putExtra("purpose", "62c151646774c20e")
                        startActivity(intent)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // Drops the default underline so the clickable text looks like plain coloured
                // text.
                ds.isUnderlineText = false
            }
        }

        val agreementTxt = ResourceUtils.getString(context, R.string.tos)
        // The tos string is used as a format pattern with the app name as its single argument.
        val userProtocolTxt = String.format(agreementTxt, AKApplication.getAppName())

        val spannableString = SpannableString(userProtocolTxt)
        // Both the click span and the colour span cover the whole string, from 0 to its length, so
        // any tap on it counts.
        spannableString.setSpan(clickableSpan, 0, spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textColorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.user_protocol_hint_txt_color))
        spannableString.setSpan(
            textColorSpan, 0, spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

    }

    private fun createEnableViewList() : List<View?>{
        // These three views are disabled at the moment the list is first built, which matches the
        // disableInputViews call that triggers it.
        titleBack?.isEnabled = false
        signUpBtn.isEnabled = false
        nameEt.isEnabled = false

        // Includes the five optional contact fields by id; findViewById returns null for any not
        // in the layout, and the toggle loops skip those entries.
        return listOf( titleBack , signUpBtn , nameEt , findViewById(R.id.mEmailET) , findViewById(R.id.mWeChatET) , findViewById(R.id.mBDSIDET) , findViewById(R.id.mThurayaET) , findViewById(R.id.mWhtasAppET))
    }

    companion object
}
