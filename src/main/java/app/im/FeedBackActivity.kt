/*
 * Shows a feedback text box whose submit button either runs a hidden configuration command typed
 * into the box or starts a background log upload. Submit clicks are throttled and go to
 * onSubmitClick, which checks the text against fixed prefixes and exact strings in a set order,
 * with handleDebugCommand covering the node, config and certificate commands. A log upload runs
 * UploadLogTask off the main thread while a wait dialog is shown. The activity then waits for
 * SubmitSucceededEvent or SubmitFailedEvent on the event bus, which it registers in onCreate and
 * unregisters in onDestroy.
 */
package app.im

import app.event.SubmitFailedEvent
import app.event.SubmitSucceededEvent
import ak.db.KvStore
import ak.im.ui.activity.NewChooseEnterpriseActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.retrofit.ApplyInfoSender
import ak.retrofit.FileDownloader
import ak.im.module.AKCDiscoverNode
import ak.im.module.AKTextLengthInputFilter
import ak.im.module.GardeRexX509PrivateCA
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.jakewharton.rxbinding3.view.clicks
import im.ui.view.ContentEditText
import im.ui.view.CustomTextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

/**
 * 用于用户反馈
 */
class FeedBackActivity : SwipeBackActivity() {


    /**
     * Closes the screen without submitting anything.
     */
    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * The order of branches matters: text such as "m5m#debug#cancel" matches the first branch and
     * never reaches later checks, and text that matches no command falls through to the log
     * upload.
     */
    private fun onSubmitClick(click: Any?) {
        val text = findViewById<ContentEditText>(R.id.contentInput).text
        // Empty input has no command to match, so it goes straight to the same wait dialog and log
        // upload as the final else branch.
        if (text == null || text.isEmpty()) {
            Log.d("FeedBackActivity", "check content")
            // The wait dialog is closed by the failure handler, by the success handler when its
            // url is empty, or when submitFeedback throws.
            iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            doAsync(task = UploadLogTask)
        } else {
            val content = findViewById<ContentEditText>(R.id.contentInput).text.toString()
            when {
                // The cancel check is also a prefix test, so any text starting with
                // "m5m#debug#cancel", even with trailing characters, resets the base to the fixed
                // host.
                content.startsWith("m5m#debug#") -> {
                    when {
                        content.startsWith("m5m#debug#cancel") -> {
                            AppConfigManager.getInstance().setM5MBase("b.messenger.example")
                            iBaseActivity.showToast("取消成功")
                        }
                        else -> {
                            // Keeps everything after the marker; for example "m5m#debug#host.test"
                            // stores "host.test".
                            val s = content.substring("m5m#debug#".length)
                            Log.d("lkxc", "m5 url is $s")
                            AppConfigManager.getInstance().setM5MBase(s)
                            iBaseActivity.showToast("设置测试M5M成功")
                        }
                    }
                    return
                }
                // indexOf equal to 0 is the same test as startsWith. The rest of the text is
                // passed to setOssCenterHost even when it is the literal "cancel"; only the toast
                // differs.
                content.indexOf("osscenter:") == 0 -> {
                    val host = content.substring("osscenter:".length)
                    AppConfigManager.getInstance().setOssCenterHost(host)
                    if ("cancel" == host) {
                        iBaseActivity.showToast("取消测试运维中心")
                    } else {
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.set_test_oss_center_success))
                    }
                    return
                }
                // True means handleDebugCommand consumed the text and the click ends here; false
                // lets matching continue to the exact-string commands below.
                handleDebugCommand(content) -> return
                "#serverdebug#" == content -> {
                    startActivity(Intent(this, NewChooseEnterpriseActivity::class.java))
                    finish()
                    return
                }

                "#blacklist#" == content -> {
                    // Builds a text report of the local blacklist entries, one per line, then the
                    // pending abnormal-node list as JSON, each section wrapped in "*-" and "-*"
                    // markers, and shows it in DebugActivity.
                    val text1 = StringBuffer()
                    text1.append("黑名单*-\n")
                    for (item in AppConfigManager.getInstance().blacklist) {
                        text1.append(item + "\n")
                    }
                    text1.append("-*\n")
                    // This log line holds only the blacklist section, because it runs before the
                    // abnormal-node section is appended.
                    Log.i("blacklist", "blacklist is $text1")
                    text1.append("异常上报*-\n")
                    val abnormalNodes = AppConfigManager.getInstance().needUploadBlacklist.toJSONString()
                    if (abnormalNodes.isNotEmpty()) {
                        text1.append(abnormalNodes)
                    }
                    text1.append("\n-*")
                    val intent = Intent(this, DebugActivity::class.java)
                    intent.putExtra("text", text1.toString())
                    startActivity(intent)
                    return
                }
                "blacklist#debug#cancel" == content -> {
                    // Clears the input, empties the in-memory blacklist and saves the empty list;
                    // the toast tells the user the built-in blacklist is used from now on.
                    findViewById<ContentEditText>(R.id.contentInput).setText("")
                    AppConfigManager.getInstance().blacklist.clear()
                    AppConfigManager.getInstance().saveBlackList()
                    iBaseActivity.showToast("已删除本地黑名单，使用内置黑名单")
                    return
                }

                "#destroylist#" == content -> {
                    // Stores at most the first 10 characters of the pending list's JSON under
                    // "black_list_report", then empties the pending list; for example, a
                    // 25-character JSON string is saved as its first 10 characters.
                    var s = AppConfigManager.getInstance().needUploadBlacklist.toJSONString()
                    if (s.length > 10) {
                        s = s.substring(0, 10)
                    }
                    AppConfigManager.getInstance().mmkv.putString("black_list_report", s)
                    AppConfigManager.getInstance().needUploadBlacklist.clear()

                    return
                }
                else -> {
                    // Any other text is treated as a feedback description and left in the box,
                    // because submitFeedback reads it again once an upload succeeds.
                    Log.d("FeedBackActivity", "check content")
                    iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
                    doAsync(task = UploadLogTask)

                }
            }

        }
    }

    /**
     * 处理测试节点、测试配置和证书调试指令，已处理时返回 true
     */
    private fun handleDebugCommand(content: String): Boolean {
        // Checked in order: two prefix commands, then one exact string. When none match, it
        // returns false and changes nothing.
        when {
            content.startsWith("nodes#debug#") -> {
                iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
                // replace removes every occurrence of the marker, not only the leading one; what
                // remains is either the node file URL or "cancel".
                val url = content.replace("nodes#debug#", "")
                if ("cancel" == url) {
                    // On cancel, the wait dialog just shown is closed at once, the node cache is
                    // cleared and the test flag is turned off.
                    AKCDiscoverNode.clearNodesCache()
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showAlertDialog("已退出测试节点") { dismissAlertClick(it) }
                    AppConfigManager.getInstance().setTestId(false)
                } else {
                    // Downloads the node file to the fixed test-node path. TestNodeSubscriber then
                    // imports it and closes the wait dialog, while ReceiveFileCallback only logs
                    // the file name.
                    val saveFile = File(FileUtil.getTestNodeFilePath())
                    val down = FileDownloader(url, ReceiveFileCallback())
                    down.startDownloadFile(saveFile, TestNodeSubscriber(saveFile, this))
                }
                return true
            }
            content.startsWith("config#debug#") -> {
                // Takes the text after the last '#'; "config#debug#cancel" gives "cancel", and
                // "config#debug#" gives an empty string, which takes the enable path.
                val action = content.split("#").last()
                if ("cancel" == action) {
                    // The configdebug flag is written only when the user taps the dialog, not when
                    // the dialog is shown.
                    iBaseActivity.showAlertDialog("已取消使用测试配置") {
                        cancelConfigDebugClick(it)
                    }
                } else {
                    iBaseActivity.showAlertDialog("已使用测试配置") {
                        enableConfigDebugClick(it)
                    }
                }
                return true
            }
            "#certdebug#" == content -> {
                // Shows the local certificate info as text in DebugActivity.
                val intent = Intent(iBaseActivity.context, DebugActivity::class.java)
                intent.putExtra("text", GardeRexX509PrivateCA.localCertInfo())
                iBaseActivity.context.startActivity(intent)
                return true
            }
        }
        return false
    }

    private fun dismissAlertClick(it: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * Tap handler for the cancel dialog: it sets configdebug to false and then reinitialises the
     * app configuration.
     */
    private fun cancelConfigDebugClick(v : View) {
        iBaseActivity.dismissAlertDialog()
        KvStore.KV().putBoolean("configdebug", false)
        AKCAppConfiguration.initConfig()
    }

    /**
     * Tap handler for the enable dialog, the mirror of cancelConfigDebugClick with the flag set to
     * true.
     */
    private fun enableConfigDebugClick(v : View) {
        iBaseActivity.dismissAlertDialog()
        KvStore.KV().putBoolean("configdebug", true)
        AKCAppConfiguration.initConfig()
    }

    /**
     * Called from the success event with its url. It joins the url to the fixed log host and sends
     * it together with the current text of the box, which is either a description or empty.
     */
    private fun submitFeedback(url: String) {

        val host = "http://applogs.pro.messenger.example/"
        val sender = ApplyInfoSender(this)
        val fileUrl = host + url
        val describe = findViewById<ContentEditText>(R.id.contentInput).text.toString()
        sender.queryApplyInfo(if (describe.isEmpty()) "" else describe, fileUrl)
    }

    fun clear(describe: String) {
        findViewById<ContentEditText>(R.id.contentInput).text.clear()
        iBaseActivity.showToast(describe)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before setContentView adds content, because Android
        // rejects feature requests after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        // Limits the description to 200 characters; the filter gets a message built from
        // code_login_11 with 200 as its argument.
        findViewById<TextView>(R.id.contentInput).
                filters = arrayOf(AKTextLengthInputFilter(200, ResourceUtils.getString(context,R.string.code_login_11, 200)))

        // Registered before any submit can start, so the result events can reach this activity.
        EventBusUtils.register(this)
        findViewById<CustomTextView>(R.id.back).setOnClickListener { onBackClick(it) }
        // throttleFirst passes the first click and drops further clicks for one second, so a
        // double tap does not start two uploads.
        findViewById<CustomTextView>(R.id.btn).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .`as`(bindAutoDispose())
                .subscribe {
                    onSubmitClick(it)

                }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so a destroyed activity receives no more submit
        // events.
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SubmitSucceededEvent) {
        // An empty url is treated as a finished submission: success toast, then the screen closes.
        // A non-empty url goes to submitFeedback, and the wait dialog stays open unless that call
        // throws.
        if (event.url.isEmpty()) {
            Log.d("FeedBackActivity", "empty")
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.submit_success))
            finish()
            return
        }
        Log.d("FeedBackActivity", "success")
        try {
            submitFeedback(event.url)
        } catch (e: Throwable) {
            iBaseActivity.dismissPGDialog()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SubmitFailedEvent) {
        // Closes the wait dialog but keeps the screen and its text, so the user can submit again.
        Log.d("FeedBackActivity", "failed")
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.submit_failed))

    }
}
