/*
 * Searches once a second for a reachable box and, on the first online box-network answer, opens
 * the connection-success screen and closes itself. A Timer started in initView calls findBox on
 * the timer's own thread. Each call adds a discovery subscription to a CompositeDisposable.
 * onDestroy cancels the timer and disposes those subscriptions.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import app.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import im.ui.view.CustomTextView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class BoxTalkToFindNetActivity : SwipeBackActivity() {
    val timer = Timer()
    private val disposables = CompositeDisposable()
    /**
     * Requests can overlap because the timer fires whether or not earlier replies have arrived;
     * this flag lets only the first matching reply act.
     */
    private val found = AtomicBoolean(false)
    fun findBox() {
        // Every successful reply records its server_id as discoveryId, even when the box is not
        // yet online; errors are ignored and the next tick retries.
        disposables.add(EnterpriseManager.getInstance().discoverBox(AppConfigManager.getInstance().boxRoot, AKCDiscoverManager.getInstance().lastServerSearchKey)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ bean ->
                    bean?.apply {
                        if (return_code == 0) {
                            val discoverId = return_ob.server_id
                            AppConfigManager.getInstance().discoveryId = discoverId
                            if ("boxnet" == return_ob.network_type && return_ob.server_net_info.isOnline && found.compareAndSet(false, true)) {
                                //如果找到了，则停止
                                timer.cancel()
                                EnterpriseManager.getInstance().currentBoxBean = bean
                                startActivity(Intent(this@BoxTalkToFindNetActivity, BoxTalkConnectSuccessActivity::class.java))
                                finish()
                            }
                        }
                    }

                }, { }))
    }

    fun initView() {
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }
        // Starts with no delay and repeats every 1000 ms until a box is found or the screen is
        // destroyed.
        timer.schedule(object : TimerTask() {
            override fun run() {
                findBox()
            }
        }, 0, 1000)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_find_net)
        initView()
    }

    override fun onDestroy() {
        timer.cancel()
        disposables.dispose()
        super.onDestroy()
    }
}
