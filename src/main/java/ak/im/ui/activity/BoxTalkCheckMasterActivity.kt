/*
 * Takes a code typed by the user and checks it with checkBoxMaster on the best access server of
 * the discover instance found under the last search key. The check button is enabled only while
 * the input is non-empty. checkMaster shows a progress dialog, and every outcome ends in
 * queryEnterpriseSuccess or queryEnterpriseFailed, both of which close that dialog. The request
 * runs on the io scheduler and its result is handled on the main thread. On success the login
 * config is switched to the temporary server, the enterprise is chosen, the connection is reset
 * and the success screen replaces this one.
 */
package ak.im.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.Window
import android.widget.ImageView
import ak.db.DataBaseHelper
import app.im.R
import ak.retrofit.BoxTalkManagerAPI
import ak.im.module.AKCDiscoverInstance
import ak.im.module.BoxInfoBean
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.ResourceUtils
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import flavor.BuildFlavor
import rx.RxObserver

/**
 * 检验管理员
 */
class BoxTalkCheckMasterActivity : SwipeBackActivity() {

    var currentServer: Server? = null

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onCheckClick(v: View) {
        checkMaster()
    }

    private fun onDismissDialogClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    fun checkMaster() {
        // Shown before anything that can fail, so both the catch block and the subscriber
        // callbacks must close it.
        iBaseActivity.showPGDialog(R.string.please_wait)
        try {
            val akcDiscoverInstance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
            val account = findViewById<ClearEditText>(R.id.codeInput)
            // A missing instance or server throws here and lands in the catch below, which shows
            // the network-configuration message.
            val server = akcDiscoverInstance!!.bestAccessServer().server!!
            // Joins svrUrltype, host, a colon, the port and a trailing slash, so values T, h and
            // 80 give Th:80/ as the API base address.
            val host = server.svrUrltype + server.appSrvHost + ":" + server.appSrvPort + "/"
            GardeRexUtils.boxtalkBaseApi(host)
                    .create(BoxTalkManagerAPI::class.java)
                    .checkBoxMaster(account.text.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : RxObserver<BoxInfoBean>() {
                        // Every error, whatever its cause, is reported with the same
                        // network-configuration message.
                        override fun onError(e: Throwable) {
                            queryEnterpriseFailed(ResourceUtils.getString(context, R.string.please_check_your_network_configure))
                            e.printStackTrace()
                        }

                        override fun onNext(boxInfoBean: BoxInfoBean) {
                            // A return code of 0 counts as success; any other code shows the
                            // server's own description in the alert.
                            if (boxInfoBean.getReturn_code() == 0) {
                                // Enterprise info is parsed from the same server the request was
                                // sent to.
                                queryEnterpriseSuccess(EnterpriseManager.getInstance().parseEnterpriseInfo(server))
                            } else {
                                queryEnterpriseFailed(boxInfoBean.getDescription())
                            }
                        }
                    })
        } catch (e: Throwable) {
            queryEnterpriseFailed(ResourceUtils.getString(context, R.string.please_check_your_network_configure))
            e.printStackTrace()
        }
    }

    fun initView() {
        findViewById<CustomTextView>(R.id.box_off_line).setText(SpannableString(ResourceUtils.getString(context, R.string.boxtalk_check_master_hint))?.apply {
            val black = ForegroundColorSpan(Color.parseColor("#333333"))
            // The span is applied only when the hint text is exactly 31 characters long, colouring
            // characters 12 to 17. Text of any other length stays uncoloured.
            if (length == 31) {
                setSpan(black, 12, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
        })
        findViewById<CustomTextView>(R.id.back).setOnClickListener{onBackClick(it)}
        AKTools.addClickListenerForPasswordSwitch(findViewById(R.id.codeInput), (findViewById<ImageView>(R.id.passwordSwitch)))
        val check = findViewById<CustomTextView>(R.id.check)
        check.setOnClickListener{onCheckClick(it)}
        // Starts disabled; the watcher below enables it once the field has text and disables it
        // again when the field is cleared.
        check.isEnabled = false
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val checkAble = findViewById<CustomTextView>(R.id.check)
                checkAble.isEnabled = findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_check_master)
        initView()
    }

    // 查询企业信息失败
    fun queryEnterpriseFailed(errorInfo: String) {
        iBaseActivity.dismissPGDialog()
        // The alert's button only closes the alert, leaving the user on this screen to retry.
        iBaseActivity.showAlertDialog(errorInfo, View.OnClickListener { onDismissDialogClick(it) })
    }

    // 查询企业信息成功
    fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        iBaseActivity.dismissPGDialog()
        // The database helper and session manager are torn down before the login config switches
        // server.
        DataBaseHelper.destroy()
        SessionManager.getInstance().destroy()
        // Uses EnterpriseManager's temporary server, not the discover instance's server. If it is
        // null, the login config is left as it was, but the temp server info is still written with
        // a null enterprise id.
        val server = EnterpriseManager.getInstance().tmpServer
        if (null != server) {
            AppConfigManager.getInstance().getmLoginCfg().server = server
            if (BuildFlavor.isFlavor("boxtalk")) {//boxtalk需要设置有没有扫过二维码
                // Only the boxtalk flavor copies the isScan extra onto the server; a missing extra
                // stores false.
                AppConfigManager.getInstance().getmLoginCfg().server.setScan(intent.getBooleanExtra("isScan", false))
            }
        }
        AppConfigManager.getInstance().setTempServerInfo(AKCDiscoverManager.getInstance().lastServerSearchKey, server?.enterpriseId)
        EnterpriseManager.getInstance().chooseEnterprise(info)
        // The connection is reset only after the login config and the chosen enterprise are in
        // place.
        XMPPConnectionManager.getInstance().resetConnection()
        startActivity(Intent(this@BoxTalkCheckMasterActivity, BoxTalkMasterSuccessActivity::class.java))
        // Finishing removes this screen, so going back from the success screen does not return to
        // the code form.
        finish()
    }

    companion object {}
}
