package ak.im.uitls

import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import com.alibaba.fastjson.JSON
import com.uber.autodispose.AutoDisposeConverter
import rx.RxObserver
import ak.smack.CancelComplaintIQ
import ak.smack.CancelComplaintSubmitIQ
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R
import com.asim.protobuf.Garderex
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import javax.crypto.Cipher

/**
 * Small helpers of the screens: unread counts, password fields and rules, phone numbers, language
 * names, complaint types and their recall, and addresses.
 */
object AKTools {
    /** Unread counts above this show as "999+". */
    private const val MAX_SHOWN_UNREAD = 999
    private const val PWD_MIN = 8
    private const val PWD_MAX = 20
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6 = Regex("^[0-9a-fA-F:]+(%\\w+)?$")

    /** The complaint types the complaint screen offers, with their names. */
    private val COMPLAINT_TYPES = mapOf(
        "cheat" to R.string.utils_complaint_cheat,
        "gamble" to R.string.utils_complaint_gamble,
        "porn" to R.string.utils_complaint_porn,
        "violent" to R.string.utils_complaint_violent,
        "politic" to R.string.utils_complaint_politic,
        "tort" to R.string.utils_complaint_tort,
        "masquerade" to R.string.utils_complaint_masquerade,
        "other" to R.string.utils_complaint_other
    )

    /** The unread count as a badge shows it. */
    @JvmStatic
    fun getUnreadNum(count: Int): String = if (count > MAX_SHOWN_UNREAD) "$MAX_SHOWN_UNREAD+" else count.toString()

    /** The switch shows or hides the password; it is selected while the password shows. */
    @JvmStatic
    fun addClickListenerForPasswordSwitch(input: EditText?, switch: ImageView?) {
        if (input == null || switch == null) return
        switch.isSelected = false
        switch.setOnClickListener {
            val show = !switch.isSelected
            switch.isSelected = show
            input.transformationMethod = if (show) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            input.setSelection(input.text?.length ?: 0)
        }
    }

    /** The number without its leading zeros: "0138..." gives "138...". */
    @JvmStatic
    fun removeLeadingZeros(phone: String?): String = phone?.trimStart('0') ?: ""

    /**
     * Checks a new password: 8 to 20 characters, letters and digits both, no spaces. 0 when it
     * passes, else the string resource that says why.
     */
    @JvmStatic
    fun checkAKPwd(pwd: String?): Int {
        if (pwd == null || pwd.length < PWD_MIN || pwd.length > PWD_MAX) return R.string.utils_pwd_length
        if (pwd.any { it.isWhitespace() }) return R.string.utils_pwd_no_spaces
        if (!pwd.any { it in 'a'..'z' || it in 'A'..'Z' } || !pwd.any { it in '0'..'9' }) return R.string.utils_pwd_letters_digits
        return 0
    }

    /** The name of a complaint type in the app's language; an unknown type as it is. */
    @JvmStatic
    fun getStrForComplaint(type: String?, context: Context): String {
        val res = COMPLAINT_TYPES[type] ?: return type ?: ""
        return context.getString(res)
    }

    private fun localeOf(tag: String?): Locale = Locale.forLanguageTag((tag ?: "").replace('_', '-'))

    private fun uiLocale(context: Context): Locale = context.resources.configuration.locales[0]

    /** The language (a name resource of the app's languages, with its tag) named in the app's current language. */
    @JvmStatic
    fun getLanCurrentName(context: Context, key: Int, bcp47Tag: String?): String {
        val name = localeOf(bcp47Tag).getDisplayName(uiLocale(context))
        return if (name.isEmpty()) context.getString(key) else name
    }

    /**
     * The language (a name resource of the app's languages) named in itself, as someone choosing
     * it reads it; 0, no choice, follows the system.
     */
    @JvmStatic
    fun getChoseLanName(context: Context, key: Int): String =
        context.getString(if (key == 0) R.string.multilingual_sys else key)

    /** The name of a translation language (its tag) in the app's current language. */
    @JvmStatic
    fun getTranslateLanCurrentName(context: Context, key: String?): String =
        localeOf(key).getDisplayName(uiLocale(context)).ifEmpty { key ?: "" }

    /** True for a literal IPv4 or IPv6 address, not a host name. */
    @JvmStatic
    fun isIpAddress(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        val h = host.removePrefix("[").removeSuffix("]")
        return IPV4.matches(h) || (h.contains(':') && IPV6.matches(h))
    }

    /** Decrypts Base64 data with the cipher a biometric check unlocked. */
    @JvmStatic
    fun decryptDataAfterAuthentication(encryptedData: String, cipher: Cipher): String =
        String(cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)), Charsets.UTF_8)

    /** Decrypts raw data with the cipher a biometric check unlocked. */
    @JvmStatic
    fun decryptDataAfterAuthentication(encryptedData: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(encryptedData), Charsets.UTF_8)

    /**
     * Recalls complaints. With needCode, a dialog offers to send a code to the phone and takes
     * it; without, the recall is submitted with the complaint's own id. The server's answer goes
     * to onResult on the main thread. Disposing cancels the requests and closes the dialog.
     */
    @JvmStatic
    fun cancelComplaint(phone: String?, ids: List<String>, activity: Activity, needCode: Boolean,
                        onResult: (Garderex.CancelComplaintSubmitResponse) -> Unit): Disposable {
        val requests = CompositeDisposable()
        if (!needCode) {
            requests.add(submitRecall(ids.firstOrNull() ?: "", "", requests, onResult, null))
            return requests
        }
        var reqid = ""
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        val phoneView = TextView(activity).apply { text = activity.getString(R.string.utils_recall_code_to, phone ?: "") }
        val sendButton = Button(activity).apply { setText(R.string.utils_send_code) }
        val codeInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.utils_input_code)
        }
        val errorView = TextView(activity).apply { visibility = View.GONE }
        layout.addView(phoneView)
        layout.addView(sendButton)
        layout.addView(codeInput)
        layout.addView(errorView)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.utils_recall_complaint)
            .setView(layout)
            .setPositiveButton(R.string.utils_recall, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        sendButton.setOnClickListener {
            sendButton.isEnabled = false
            requests.add(XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintIQ(ids))
                .map { (it as CancelComplaintIQ).getmResponse() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.result.returnCode == 0) {
                        reqid = it.reqid
                    } else {
                        sendButton.isEnabled = true
                        showError(errorView, it.result.description)
                    }
                }, {
                    sendButton.isEnabled = true
                    showError(errorView, activity.getString(R.string.utils_request_failed))
                }))
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = codeInput.text?.toString()?.trim() ?: ""
                if (reqid.isEmpty() || code.isEmpty()) {
                    showError(errorView, activity.getString(R.string.utils_input_code))
                    return@setOnClickListener
                }
                requests.add(submitRecall(reqid, code, requests, onResult, dialog))
            }
        }
        dialog.setOnDismissListener { requests.clear() }
        dialog.show()
        return Disposables.fromAction {
            requests.dispose()
            if (dialog.isShowing) dialog.dismiss()
        }
    }

    private fun submitRecall(reqid: String, code: String, requests: CompositeDisposable,
                             onResult: (Garderex.CancelComplaintSubmitResponse) -> Unit, dialog: AlertDialog?): Disposable =
        XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintSubmitIQ(reqid, code))
            .map { (it as CancelComplaintSubmitIQ).getmResponse() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dialog?.dismiss()
                onResult(it)
            }, {
                dialog?.dismiss()
                onResult(Garderex.CancelComplaintSubmitResponse.newBuilder().setResult(
                    Garderex.OpBaseResult.newBuilder().setReturnCode(-1).setDescription(it.message ?: "")).build())
            })

    private fun showError(view: TextView, text: String?) {
        view.text = text
        view.visibility = View.VISIBLE
    }

    /**
     * Turns screenshot punishment towards the contact on or off: the contact's name goes on (or
     * off) this account's punished list, which is kept in its public info.
     */
    @JvmStatic
    fun setIosScreen(
        name: String, punish: Boolean,
        lifecycle: com.uber.autodispose.AutoDisposeConverter<Garderex.UserPublicSetResponse>,
        observer: rx.RxObserver<Garderex.UserPublicSetResponse>
    ) {
        val me = ak.im.sdk.manager.UserManager.getInstance().userMe ?: return
        setNameList(ak.im.module.User.FIELD_SCREEN_PUNISH, me.getfFriendList(), name, punish, lifecycle, observer)
    }

    /**
     * Turns read protection (punishing screenshots of received files) towards the contact on or
     * off: the contact's name is kept on this account's list of contacts exempt from it.
     */
    @JvmStatic
    fun setIosFileScreen(
        name: String, punish: Boolean,
        lifecycle: com.uber.autodispose.AutoDisposeConverter<Garderex.UserPublicSetResponse>,
        observer: rx.RxObserver<Garderex.UserPublicSetResponse>
    ) {
        val me = ak.im.sdk.manager.UserManager.getInstance().userMe ?: return
        setNameList(ak.im.module.User.FIELD_READ_PUNISH_EXEMPT, me.getfRFriendList(), name, !punish, lifecycle, observer)
    }

    private fun setNameList(
        field: Int, current: List<String>, name: String, onList: Boolean,
        lifecycle: com.uber.autodispose.AutoDisposeConverter<Garderex.UserPublicSetResponse>,
        observer: rx.RxObserver<Garderex.UserPublicSetResponse>
    ) {
        val names = com.alibaba.fastjson.JSONArray()
        current.filter { it != name }.forEach { names.add(it) }
        if (onList) names.add(name)
        ak.im.sdk.manager.UserManager.getInstance()
            .updateUserPublicInfoWithRX(mapOf(field to names.toJSONString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(lifecycle)
            .subscribe(observer)
    }
}
