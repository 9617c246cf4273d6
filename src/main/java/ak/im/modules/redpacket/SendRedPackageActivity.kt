/*
 * Runs the screen for composing a red packet for one contact or a group, picked by the session
 * type in the launch intent. init reads the extras, wires the views and theme list, then asks the
 * presenter for themes. refreshRedPackagesTheme preselects the first theme's title and id. Confirm
 * checks the amount locally and passes sum and count to presenter.checkRedPocket. showPayDialog
 * hands _doPay to the dialog factory, so the entered password is sent together with the current
 * fields, packageMode and themeID. The getters, handleDialog and closePage are the RedPacketView
 * callbacks the presenter can reach through this.
 */
package ak.im.modules.redpacket

import app.im.R
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.FortuneDetailActivity
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.ui.adapter.RedPackageThemeAdapter
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.noober.background.view.BLButton
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import com.jakewharton.rxbinding2.widget.RxTextView
import java.util.concurrent.TimeUnit
import app.redpacket.CheckRedPocket
import app.redpacket.RedPacketDialogFactory
import app.redpacket.RedPacketDialogHandle
import app.redpacket.RedPacketPresenter
import app.redpacket.RedPacketPresenterImpl
import app.redpacket.RedPacketThemeList
import app.redpacket.RedPacketTheme
import app.redpacket.RedPacketView
import app.redpacket.SettingsHolder
import app.util.RxTransformers
import views.ViewUtils

/**
 * The session type is compared against "single" and "group". Any other value leaves the count
 * rules and confirm-button observers unset.
 */
class SendRedPackageActivity : SwipeBackActivity(), RedPacketView {
    private var presenter: RedPacketPresenter? = null
    private var themeAdapter: RedPackageThemeAdapter? = null
    private var sessionType: String? = null
    private var name: String? = null
    /**
     * Filled by getWith from the contact's JID or the group's name. Stays null until getWith runs.
     */
    private var with: String? = null
    private var dialogHandle: RedPacketDialogHandle? = null
    /**
     * Set by getWith to "single_redpocket" or "group_redpocket" depending on the session type.
     */
    private var redPocketType: String = ""

    // Distribution mode: "random" or "ave"
    private var packageMode: String = "random"
    /**
     * Assigned by refreshRedPackagesTheme or a theme click. _doPay reads it, so reading it before
     * either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var themeID: String

    // Sends the red packet once the payment password has been entered
    private val _doPay: (String) -> Unit = { pwd ->
        val params = LinkedHashMap<String, String>()
        val num = findViewById<ClearEditText>(R.id.mETNum).text.toString().trim()
        val title = findViewById<ClearEditText>(R.id.mETTitle).text.toString().trim()
        params.put("pwd", pwd)
        params.put("num", num)
        params.put("title", title)
        params.put("type", packageMode)
        params.put("theme", themeID)
        params.put("code", "0000")
        presenter?.send(params)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before the content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_send_red_package)
        init()
    }

    override fun finish() {
        super.finish()
        // Zero resource ids turn off the closing animation.
        overridePendingTransition(0, 0)
    }

    private fun init() {
        initHeadBack()
        // Must run before initView, because initView and setupTypeObservers branch on sessionType.
        readIntentExtras()
        initView()
        // The adapter is created here, before the presenter requests themes, so
        // refreshRedPackagesTheme has an adapter to fill.
        initThemeList()

        presenter = RedPacketPresenterImpl(this)
        presenter!!.getPocketTheme()
    }

    private fun initView() {
        val mBtnConfirm = findViewById<BLButton>(R.id.mBtnConfirm)
        // throttleFirst passes only the first click in each 500 ms window, so a double tap
        // triggers one check.
        RxView.clicks(mBtnConfirm)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe(
                object : Consumer<Any?> {
                    @Throws(Exception::class)
                    override fun accept(v: Any?) {
                        val sum = findViewById<ClearEditText>(R.id.mETSum).text.toString().trim()
                        val num = findViewById<ClearEditText>(R.id.mETNum).text.toString().trim()
                        // Text that does not parse, such as "abc", returns silently with no toast.
                        val money = sum.toFloatOrNull() ?: return
                        val number = num.toIntOrNull() ?: return
                        // Every packet must hold at least 0.01
                        if (sessionType == "group") {
                            // Example: a sum of 0.05 split into 10 packets is below 0.01 × 10 =
                            // 0.10, so the toast is shown and nothing is sent.
                            if (money < 0.01f * number) {
                                getIBaseActivity().showToast(
                                    ResourceUtils.getString(
                                        context,
                                        R.string.toast_min_money
                                    )
                                )
                                return
                            }
                        } else {
                            // A single packet only needs the whole amount to reach 0.01.
                            if (money < 0.01f) {
                                getIBaseActivity().showToast(
                                    ResourceUtils.getString(
                                        context,
                                        R.string.toast_min_money
                                    )
                                )
                                return
                            }
                        }
                        // The trimmed strings are passed on, not the parsed numbers.
                        presenter?.checkRedPocket(sum, num)
                    }
                }
            )

        findViewById<ClearEditText>(R.id.mETTitle).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable counts as -1 and never warns. Longer text only triggers the
                    // toast; it is not cut.
                    if ((s?.length ?: -1) > 20) {
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.toast_red_packet_title_limit,
                                20
                            )
                        )
                    }
                }
            }
        )

        findViewById<CustomTextView>(R.id.mMoreRedPacketRecords).setOnClickListener {
            val intent = Intent(this, FortuneDetailActivity::class.java)
            startActivity(intent)
        }

        findViewById<CustomTextView>(R.id.mTVRedPackageType).setOnClickListener {
            // Flips between the two modes; _doPay sends the current one as "type".
            packageMode = if (packageMode == "random") "ave" else "random"
            updateTypeLabels()
        }

        if ("group" == sessionType) {
            // The number of packets may not exceed the group's member count
            findViewById<ClearEditText>(R.id.mETNum).addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        if (s != null && s.length != 0) {
                            val value = s.toString().trim()
                            // Non-numeric or overflowing input, such as "99999999999", becomes
                            // Int.MAX_VALUE, so it always exceeds the member count and gets
                            // cleared.
                            val number = value.toIntOrNull() ?: Int.MAX_VALUE
                            val groupRecord = GroupManager.getInstance().getGroupBySimpleName(name)
                            var memberCount = 0
                            if (groupRecord != null) {
                                // A missing group or member map leaves the count at 0, so any
                                // count above 0 is cleared.
                                memberCount = groupRecord.getMemberMap()?.size ?: 0
                            }
                            if (number > memberCount) {
                                // Clearing fires afterTextChanged again with empty text, which the
                                // length check above skips.
                                findViewById<ClearEditText>(R.id.mETNum).setText("")
                                getIBaseActivity().showToast(
                                    ResourceUtils.getString(
                                        context,
                                        R.string.toast_red_packet_number_limit
                                    )
                                )
                            }
                        }
                    }
                }
            )
        }

        setupTypeObservers()
        // Sets the label text for the initial "random" mode.
        updateTypeLabels()
    }

    // Enables the confirm button only while all required fields are filled in
    private fun setupTypeObservers() {
        if ("single" == sessionType) {
            // In single chats the count and mode rows are hidden, and the count is fixed to 1, so
            // the confirm check and _doPay both read "1".
            ViewUtils.gone(findViewById<android.widget.LinearLayout>(R.id.mLLNum))
            ViewUtils.gone(findViewById<android.widget.LinearLayout>(R.id.mLLRedPackageType))
            findViewById<ClearEditText>(R.id.mETNum).setText("1")
            // combineLatest emits only after every source has emitted. RxTextView.textChanges
            // emits the current text on subscribe, so the button state is set right away.
            Observable.combineLatest(
                RxTextView.textChanges(findViewById<ClearEditText>(R.id.mETSum)),
                RxTextView.textChanges(findViewById<ClearEditText>(R.id.mETTitle)),
                BiFunction<CharSequence, CharSequence, Boolean> { sum, title ->
                    sum.length > 0 && title.length > 0
                }
            ).compose(RxTransformers.applyObservableAsync<Boolean>())
                .`as`(bindAutoDispose<Boolean>())
                .subscribe(
                    object : Consumer<Boolean> {
                        @Throws(Exception::class)
                        override fun accept(enabled: Boolean) {
                            findViewById<BLButton>(R.id.mBtnConfirm).setEnabled(enabled)
                        }
                    }
                )
        }
        if ("group" == sessionType) {
            // In a group the button needs sum, count and title all non-empty.
            Observable.combineLatest(
                RxTextView.textChanges(findViewById<ClearEditText>(R.id.mETSum)),
                RxTextView.textChanges(findViewById<ClearEditText>(R.id.mETNum)),
                RxTextView.textChanges(findViewById<ClearEditText>(R.id.mETTitle)),
                Function3<CharSequence, CharSequence, CharSequence, Boolean> { sum, num, title ->
                    sum.length > 0 && num.length > 0 && title.length > 0
                }
            ).compose(RxTransformers.applyObservableAsync<Boolean>())
                .`as`(bindAutoDispose<Boolean>())
                .subscribe(
                    object : Consumer<Boolean> {
                        @Throws(Exception::class)
                        override fun accept(enabled: Boolean) {
                            findViewById<BLButton>(R.id.mBtnConfirm).setEnabled(enabled)
                        }
                    }
                )
        }
    }

    private fun initThemeList() {
        val layoutManager = LinearLayoutManager(this)
        // Themes scroll horizontally.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        findViewById<RecyclerView>(R.id.mRVTheme).setLayoutManager(layoutManager)
        themeAdapter = RedPackageThemeAdapter(this)
        findViewById<RecyclerView>(R.id.mRVTheme).setAdapter(themeAdapter)
        themeAdapter?.setOnItemClickListener { view ->
            val theme = view.tag as? RedPacketTheme
            // Picking a theme overwrites whatever title the user typed.
            findViewById<ClearEditText>(R.id.mETTitle).setText(theme?.title)
            themeAdapter?.setThemeSelected(theme)
            themeID = theme?.id.toString()
        }
    }

    private fun initHeadBack() {
        findViewById<CustomTextView>(R.id.mainHeadBack).setOnClickListener { finish() }
    }

    private fun readIntentExtras() {
        val intent = getIntent()
        // These keys match the extras written in start.
        name = intent.getStringExtra("name_extra")
        sessionType = intent.getStringExtra("sessionType_extra")
    }

    private fun updateTypeLabels() {
        // The hint names the current mode, while the toggle names the other one. For example, in
        // "random" the toggle shows the identical-packet label.
        if (packageMode == "random") {
            findViewById<CustomTextView>(R.id.mRedPacketTypeHint).setText(
                ResourceUtils.getString(
                    context,
                    R.string.ylt_current_mode_random
                )
            )
            findViewById<CustomTextView>(R.id.mTVRedPackageType).setText(
                ResourceUtils.getString(
                    context,
                    R.string.ylt_identical_red_packet
                )
            )
        } else {
            findViewById<CustomTextView>(R.id.mRedPacketTypeHint).setText(
                ResourceUtils.getString(
                    context,
                    R.string.ylt_current_mode_identical
                )
            )
            findViewById<CustomTextView>(R.id.mTVRedPackageType).setText(
                ResourceUtils.getString(
                    context,
                    R.string.ylt_random_red_packet
                )
            )
        }
    }

    override fun refreshRedPackagesTheme(redPackageTheme: RedPacketThemeList) {
        // Expects at least one theme, since the first entry supplies the default title and
        // themeID.
        themeAdapter?.addData(redPackageTheme.data.toMutableList())
        findViewById<ClearEditText>(R.id.mETTitle).setText(redPackageTheme.data.toMutableList()[0].title)
        themeID = redPackageTheme.data.toMutableList()[0].id.toString()
        // Moves focus from the title to the sum field, ready for the amount.
        findViewById<ClearEditText>(R.id.mETTitle).clearFocus()
        findViewById<ClearEditText>(R.id.mETSum).requestFocus()
    }

    override fun showPayDialog(checkRedPocket: CheckRedPocket) {
        // The sum is read when the dialog opens and passed to the factory with the check result.
        val sum = findViewById<ClearEditText>(R.id.mETSum).text.toString().trim()
        dialogHandle = RedPacketDialogFactory.newInstance(
            this,
            sum,
            checkRedPocket,
            _doPay
        )
    }

    override fun handleDialog(dispose: Boolean) {
        // Does nothing if no pay dialog has been created yet.
        if (dialogHandle != null) {
            dialogHandle!!.handleResult(dispose)
        }
    }

    override fun closePage() {
        finish()
    }

    override fun getSessionType(): String {
        // A missing extra is reported as an empty string.
        return sessionType ?: ""
    }

    override fun getName(): String {
        return name ?: ""
    }

    override fun getWith(): String {
        // Recomputed on every call from the current name, overwriting with and redPocketType.
        if ("single" == sessionType) {
            val jid = UserManager.getJidByName(name)
            val userInfo = UserManager.getInstance().getUserIncontacters(jid)
            this.with = userInfo?.getJID()
            redPocketType = "single_redpocket"
        }
        if ("group" == sessionType) {
            val group = GroupManager.getInstance().getGroupBySimpleName(name)
            this.with = group?.getName()
            redPocketType = "group_redpocket"
        }
        // Empty when the contact or group lookup found nothing.
        return with ?: ""
    }

    companion object {
        private val TAG = "SendRedPackageActivity"

        @JvmStatic
        fun start(iBaseActivity: IBaseActivity, name: String, sessionType: String?) {
            val activity = iBaseActivity.getActivity()
            // A value of 0 blocks opening the screen.
            val isSetPWd = SettingsHolder.newInstance().isSetPWd()
            // A payment password must be set before a red packet can be sent
            if (isSetPWd == 0) {
                iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(activity, R.string.dialog_set_pwd_first),
                    ResourceUtils.getString(activity, R.string.dialog_set_now),
                    ResourceUtils.getString(activity, R.string.dialog_set_later),
                    { _ ->
                        iBaseActivity.dismissAlertDialog()
                        // Leads to password setup instead of this screen, so the user has to start
                        // the red packet again afterwards.
                        WealedgerSettingPWDActivity.start(activity)
                    },
                    { _ ->
                        iBaseActivity.dismissAlertDialog()
                    }
                )
            } else {
                // Extra keys must match those read in readIntentExtras.
                val intent = Intent(activity, SendRedPackageActivity::class.java)
                intent.putExtra("name_extra", name)
                intent.putExtra("sessionType_extra", sessionType)
                activity.startActivity(intent)
            }
        }
    }
}
