/*
 * Screen where the user picks the enterprise server to use. It also saves that server into the
 * login configuration. refreshView builds the presenter during onCreate, and then either hands the
 * presenter the "ak-data" intent extra or shows the currently known enterprise at once. A search
 * goes from searchEnterprise to the presenter, which calls back through showQueryDialog,
 * queryEnterpriseSuccess or queryEnterpriseFail to swap the search layout for the server-info
 * layout or to show a hint. The activity is registered on EventBus between onCreate and onDestroy:
 * a ServerIdEvent starts an update check for each new id, and an EnterpriseChooseEvent closes the
 * screen.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.DataBaseHelper
import app.im.R
import ak.im.module.EnterpriseInfo
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import im.ui.view.RoundImageView
import im.ui.view.UpdateDialog
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import app.presenter.impl.ChooseEnterprisePresenterImpl
import app.event.EnterpriseChooseEvent
import app.event.ServerIdEvent
import app.event.UserInputEvent
import view.ChooseEnterpriseView
import presenter.ChooseEnterprisePresenter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.regex.Pattern
import views.gone
import views.visible

/**
 * 选择企业 Activity
 */
class ChooseEnterpriseActivity : SlideBaseActivity(), ChooseEnterpriseView {

    /**
     * Assigned only in refreshView, so reading it before onCreate has run throws, as it is a
     * lateinit property.
     */
    private lateinit var mPresenter: ChooseEnterprisePresenter
    /**
     * Read from the "purpose" intent extra in refreshView; it decides the scan purpose and the
     * sign-up step after selection.
     */
    private var purpose:String? = null
    /**
     * The observer is tied to this activity's lifecycle; the dialog is initialised only when an
     * emitted bean has a nonzero upgrade, and hasShownAuto is then set.
     */
    override fun checkUpdate(){
        val updateDialog = UpdateDialog(getIBaseActivity())
        updateDialog.startCheckVersion(true)
        UpdateManager.instance.updateBeanLiveData.observe(this, androidx.lifecycle.Observer { updateBean: UpdateBean? ->
            updateBean?.let{
                if (it.upgrade !=0){
                    updateDialog.init()
                    UpdateManager.instance.hasShownAuto = true
                }
            }
        })
    }

    /**
     * The last server id that started an update check; because it starts empty, the first
     * non-empty ServerIdEvent always starts one.
     */
    var tempServerId = ""
    /**
     * Kept so the next checkUpdateForId can remove the earlier observer; otherwise each id would
     * leave an observer behind, and every emission would initialise one more stale dialog.
     */
    private var idUpdateObserver: androidx.lifecycle.Observer<UpdateBean?>? = null
    /**
     * Works like checkUpdate but passes the server id to the version check and replaces the
     * previous id observer rather than adding a second one.
     */
    fun checkUpdateForId(id:String){
        val updateDialog = UpdateDialog(getIBaseActivity())
        updateDialog.startCheckVersion(true,id)
        idUpdateObserver?.let { UpdateManager.instance.updateBeanLiveData.removeObserver(it) }
        val observer = androidx.lifecycle.Observer { updateBean: UpdateBean? ->
            updateBean?.let{
                if (it.upgrade !=0){
                    updateDialog.init()
                    UpdateManager.instance.hasShownAuto = true
                }
            }
        }
        idUpdateObserver = observer
        UpdateManager.instance.updateBeanLiveData.observe(this, observer)
    }

    override fun clearSearchInput() {
        findViewById<ClearEditText>(R.id.input).setText("")
    }

    fun clickScan(v: View){
        // The purpose passed on is null when purpose is null, "scan_server" when it is empty, and
        // otherwise purpose itself; for example "" gives "scan_server".
        GardeRexUtils.startQRCodeScanActivity(iBaseActivity, purpose?.let { purpose->
            purpose.takeUnless { purpose.isEmpty() }?: "scan_server"
        })
    }

    override fun dismissQueryDialog() {
        iBaseActivity.dismissPGDialog()
    }

    override fun displaySelectView() {
        val layout = findViewById<LinearLayout>(R.id.searchLayout)
        visible(layout)
    }

    /**
     * Closes the keyboard before swapping layouts; the logo falls back to the default server
     * drawable when the URL gives no image.
     */
    override fun displayServerInfoView(info: EnterpriseInfo) {
        iBaseActivity.closeInput()
        val serverInfo = findViewById<LinearLayout>(R.id.serverInfoLayout)
        visible(serverInfo)
        val search = findViewById<LinearLayout>(R.id.searchLayout)
        gone(search)
        GlideImageManager.getInstance().displayImage(info.enterpriseLogoUrl, R.drawable.ic_default_server, findViewById<RoundImageView>(R.id.serverLogo))
        EnterpriseManager.getInstance().mTmpServer?.userInput.takeUnless { it.isNullOrEmpty() }?.let{

        }
        findViewById<CustomTextView>(R.id.serverNameTV).text = info.enterpriseName
    }

    override fun getIBase(): IBaseActivity = iBaseActivity

    override fun hideSelectView() {
        val layout = findViewById<LinearLayout>(R.id.searchLayout)
        gone(layout)
    }

    override fun hideServerInfoView() {
        val serverInfo = findViewById<LinearLayout>(R.id.serverInfoLayout)
        gone(serverInfo)
    }

    override fun hint(hint: String) {
        findViewById<CustomTextView>(R.id.hintTV).text = hint
    }

    override fun initView() {
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }

        // Only the key-down of Enter starts a search and is consumed; all other key events return
        // false and pass through.
        findViewById<ClearEditText>(R.id.input).setOnKeyListener{ _: View, keyCode: Int, event: KeyEvent  ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                searchEnterprise()
                true
            }else
                false
        }

        findViewById<ClearEditText>(R.id.input).addTextChangedListener(object: TextWatcher{
            // Captured in beforeTextChanged, so it holds the text as it was before the current
            // edit. Restoring it with setText fires the watcher again, but the restored text has
            // no match, so the loop stops.
            var oldContent = ""

            // Chinese characters are rejected by restoring the previous text
            override fun afterTextChanged(s: Editable?) {
                val p = Pattern.compile("[\u4e00-\u9fa5]")
                val m = p.matcher(s.toString())
                if (m.find()){
                    findViewById<ClearEditText>(R.id.input).setText(oldContent)
                    findViewById<ClearEditText>(R.id.input).setSelection(findViewById<ClearEditText>(R.id.input).text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldContent = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<CustomTextView>(R.id.tvTrialServer).text = mPresenter.getTrailServerSpannableString()
        //选择企业
        findViewById<CustomTextView>(R.id.selectServerTV).setOnClickListener {
            // Once logged in, this button only closes the screen and leaves the server unchanged.
            if (AKApplication.isAppHadLogin()){
                finish()
                return@setOnClickListener
            }
            // The database and session are torn down before the server is switched.
            DataBaseHelper.destroy()
            SessionManager.getInstance().destroy()
            val tempServer = EnterpriseManager.getInstance().tmpServer
            val content = findViewById<ClearEditText>(R.id.input).text.toString()
            // Typed text takes precedence; if the field is empty, an earlier userInput is kept,
            // and a null or empty one becomes "". For example, an empty field with userInput null
            // stores "".
            if (content.isNotEmpty()){
                tempServer.userInput = content
            }else if(tempServer.userInput.isNullOrEmpty()){
                tempServer.userInput = ""
            }
            // The server is written into the login configuration before the event is posted and
            // chooseEnterprise(true) runs.
            AppConfigManager.getInstance().getmLoginCfg().server = tempServer
            EventBusUtils.sendEvent(UserInputEvent(tempServer.userInput))
            mPresenter.chooseEnterprise(true)
            XMPPConnectionManager.getInstance().resetConnection()
            // For sign-up the screen either shows a toast when registration is not supported or
            // opens phone input; in both cases the update check runs and the activity finishes.
            if ("for_sign_up" == intent.getStringExtra("purpose")){
                if (!AppConfigManager.isSupportRegisterUser()){
                    getIBase().showToast(R.string.signup_is_forbidden_login_derectly)
                }else{
                    GardeRexUtils.startInputPhoneActivity(iBaseActivity, "for_sign_up")
                }
            }
            UpdateManager.instance.checkUpdate(false,null)
            finish()
        }


        findViewById<LanButton>(R.id.ensureSearch).setOnClickListener {
            searchEnterprise()
        }

        // Logged-in users cannot reselect a server, so that entry is hidden.
        if (AKApplication.isAppHadLogin()){
            gone(findViewById<CustomTextView>(R.id.reselectServer))

        }
        findViewById<CustomTextView>(R.id.reselectServer).setOnClickListener {
            mPresenter.chooseEnterpriseAgain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_enterprise_layout)
        // Runs before EventBus registration, so the presenter exists before any event handler can
        // run.
        refreshView()
        EventBusUtils.register(this)
    }


    override fun onDestroy() {
        destroy()
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Any EnterpriseChooseEvent closes this screen, whatever its content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: EnterpriseChooseEvent){
        finish()
    }

    override  fun queryEnterpriseFail(des: String) {
        dismissQueryDialog()
        findViewById<CustomTextView>(R.id.hintTV).text = des
        val hintTV = findViewById<CustomTextView>(R.id.hintTV)
        visible(hintTV)
        iBaseActivity.closeInput()
    }

    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        dismissQueryDialog()
        displayServerInfoView(info)
    }

    override fun showQueryDialog() {
        iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.querying_pls_wait))
    }

    override fun showTrialServer() {
        val tvTrialServer = findViewById<CustomTextView>(R.id.tvTrialServer)
        visible(tvTrialServer)
        findViewById<CustomTextView>(R.id.tvTrialServer).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomTextView>(R.id.tvTrialServer).highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

    /**
     * Empty ids and repeats of the last id are ignored; the id sequence A, A, B starts two checks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ServerIdEvent){
        if (event.id.isNotEmpty() && event.id != tempServerId){
            tempServerId = event.id
            checkUpdateForId(tempServerId)
        }
    }

    /**
     * Called from onDestroy before EventBus unregistration.
     */
    override fun destroy(){

    }
    private fun searchEnterprise(){
        val input = findViewById<ClearEditText>(R.id.input)
        val target = input.text.toString()
        // Input that begins with "osscenter:" sets the OSS center host instead of searching. The
        // remainder is stored even when it is "cancel", so "osscenter:cancel" stores the host
        // "cancel" and only the toast differs.
        if (0 == target.indexOf("osscenter:")){
            val host = target.substring("osscenter:".length)
            AppConfigManager.getInstance().ossCenterHost = host
            if ("cancel" == host){
                iBaseActivity.showToast("取消测试运维中心")
            }else{
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.set_test_oss_center_success))
            }
        }else{
            // Clears any earlier hint before a new query.
            findViewById<CustomTextView>(R.id.hintTV).text = ""
            if (!StringUtils.isEmptyString(target)){

                // Trims every character up to ' ', which covers spaces and control characters;
                // input made only of whitespace never reaches the presenter.
                val trimInput = target.trim { it <= ' ' }
                if (trimInput.isNotEmpty()) {
                    // An IllegalArgumentException from the query closes the progress dialog and
                    // shows the network-configuration hint instead of a result.
                    try {
                        mPresenter.queryEnterprise(trimInput,false)
                    }catch (e:IllegalArgumentException){
                        dismissQueryDialog()
                        findViewById<CustomTextView>(R.id.hintTV).text = ResourceUtils.getString(context, R.string.please_check_your_network_configure)
                    }

                }
            }
        }

    }

    private fun refreshView() {
        purpose = intent.getStringExtra("purpose")
        mPresenter = ChooseEnterprisePresenterImpl(this)
        mPresenter.init()
        //server address
        intent.getStringExtra("ak-data")?.let{
            mPresenter.loadServer(it)
        }?:kotlin.run{
            val enterpriseInfo = EnterpriseManager.getInstance().currentEnterpriseInfo
            if (enterpriseInfo != null && !enterpriseInfo.discoverServerIP.isNullOrEmpty()){
                val server = AppConfigManager.getInstance().server
                EnterpriseManager.getInstance().mTmpServer = server
                queryEnterpriseSuccess(enterpriseInfo)
            }
        }
    }

    companion object {
        private const val TAG = "ChooseEnterpriseActivity"
    }


}
