/*
 * Lets the user enter a discovery service address, prefilled with the current box root, and checks
 * it by calling EnterpriseManager.discoverBox. A click hides the error text, shows a progress
 * dialog and runs the request off the UI thread; the handlers switch back to the UI thread through
 * the Anko async context. A reply that is non-null with a non-null return_ob is accepted: the
 * address becomes AppConfigManager's box root, cached discovery nodes are cleared, the test node
 * address is saved and the screen closes. Any other outcome hides the progress dialog and shows a
 * network-configuration message.
 */
package app.im

import ak.im.module.AKCDiscoverNode
import ak.im.module.BoxBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.activity.SlideBaseActivity
import im.ui.view.ContentEditText
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import views.invisible
import views.visible

import android.os.Bundle
import android.view.View
import android.view.Window

import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DiscoverActivity : SlideBaseActivity() {
    /**
     * Runs on the UI thread from every failure path and also removes the progress dialog started
     * by onDiscoverClick.
     */
    private fun showConfigError() {
        iBaseActivity.dismissPGDialog()
        findViewById<CustomTextView>(R.id.error_info).text = ResourceUtils.getString(context, R.string.please_check_your_network_configure)
        visible(findViewById<CustomTextView>(R.id.error_info))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        findViewById<ContentEditText>(R.id.discover_ip).setText("${AppConfigManager.getInstance().boxRoot}")
        findViewById<LanButton>(R.id.sure).setOnClickListener {
            onDiscoverClick(it)
        }
    }

    private fun onDiscoverClick(v: View) {
        val text = findViewById<ContentEditText>(R.id.discover_ip).text
        // A null or empty field does nothing; text of only spaces passes this check and is sent as
        // an empty string after trimming.
        if (text?.isEmpty() ?: true){
            return
        }

        val discoveryService = findViewById<ContentEditText>(R.id.discover_ip).text.toString().trim()
        findViewById<CustomTextView>(R.id.error_info).invisible()
        // Any earlier progress dialog is dismissed before a new one is shown.
        iBaseActivity.dismissPGDialog()
        try {
            iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait))
                doAsync {
                // Both the subscription and observation use io threads, so the handlers must go
                // through uiThread before touching views or dialogs.
                EnterpriseManager.getInstance().discoverBox(discoveryService,"").subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ handleDiscoverResponse(this, discoveryService, it) }, { handleDiscoverError(this, discoveryService, it) })
            }
        } catch (e: IllegalArgumentException) {
            showConfigError()
        }
    }

    private fun handleDiscoverResponse(asyncContext: AnkoAsyncContext<DiscoverActivity>, num: String, it: BoxBean?) {
        // num is the trimmed address the user typed; a reply is valid only when both the bean and
        // its return_ob are non-null.
        if (it == null || it.return_ob == null) {
            Log.w("DiscoverActivity", "invalid discovery service config $num, response: $it")
            asyncContext.uiThread {
                showConfigError()
            }

        } else {
            asyncContext.uiThread {
                iBaseActivity.dismissPGDialog()
                Log.i("DiscoverActivity", "valid discovery service config $num")
                // The new root is stored before the node cache is cleared; a failure while saving
                // the test node address is only printed, and the screen still closes.
                AppConfigManager.getInstance().boxRoot = num
                AKCDiscoverNode.clearNodesCache()
                try {
                    AKCDiscoverNode.saveTestDiscoveryNodeIpForBnet(num)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                finish()
            }

        }
    }

    private fun handleDiscoverError(asyncContext: AnkoAsyncContext<DiscoverActivity>, num: String, it: Throwable) {
        // Only the failed address is logged here; the error itself is not used.
        Log.w("DiscoverActivity", "invalid discovery service config $num, no response")
        asyncContext.uiThread {
            showConfigError()
        }

    }

}
