/*
 * Shows the discover instance stored under the last server search key and picks the next screen
 * from its online state. When online it leads to BoxTalkCheckMasterActivity; when offline it shows
 * an offline label and leads to BoxTalkToFindNetActivity. The isScan flag is read once in onCreate
 * and forwarded to the next screen. initView runs on every onResume, so labels, target and
 * listeners are refreshed each time the screen returns to the front.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import app.im.R
import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.utils.ResourceUtils
import im.ui.view.CustomTextView
import views.ViewUtils

class BoxTalkActivitedActivity : SwipeBackActivity() {

    /**
     * Defaults to false when the starting intent has no "isScan" extra.
     */
    var isScan: Boolean = false

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onStartClick(clazz: Class<*>, v: View) {
        val intent = Intent(this@BoxTalkActivitedActivity, clazz)
        intent.putExtra("isScan", isScan)
        startActivity(intent)
    }

    private fun onChooseOtherClick(v: View) {
        // Simply closes this screen so the previous one, where another box can be chosen, shows
        // again.
        finish()
    }

    fun initView() {
        // An instance must exist for the key; a null result throws at the non-null assertion
        // below.
        val akcDiscoverInstance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
        findViewById<CustomTextView>(R.id.back).setOnClickListener{onBackClick(it)}

        val boxName = findViewById<CustomTextView>(R.id.box_name)
        boxName.text = akcDiscoverInstance!!.server_id

        // Holds the Activity class to launch, not an Intent.
        val intent: Class<*>
        if (akcDiscoverInstance.isBoxOnline) {
            ViewUtils.gone(findViewById<CustomTextView>(R.id.box_off_line))
            findViewById<CustomTextView>(R.id.start).text = ResourceUtils.getString(context, R.string.boxtalk_activited_start)
            findViewById<CustomTextView>(R.id.current_title).text = ResourceUtils.getString(context, R.string.boxtalk_activited_title_online)
            intent = BoxTalkCheckMasterActivity::class.java
        } else {
            ViewUtils.visible(findViewById<CustomTextView>(R.id.box_off_line))
            findViewById<CustomTextView>(R.id.start).text = ResourceUtils.getString(context, R.string.boxtalk_connect_start)
            findViewById<CustomTextView>(R.id.current_title).text = ResourceUtils.getString(context, R.string.boxtalk_activited_title_unline)
            intent = BoxTalkToFindNetActivity::class.java
        }

        val lStart = findViewById<CustomTextView>(R.id.start)
        // The lambda captures the class chosen above; each onResume replaces the listener, so the
        // latest online state decides the target.
        lStart.setOnClickListener{onStartClick(intent, it)}

        val chooseOther = findViewById<CustomTextView>(R.id.choose_other_box)
        chooseOther.setOnClickListener{onChooseOtherClick(it)}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_activited)
        isScan = intent.getBooleanExtra("isScan", false)
    }

    override fun onResume() {
        super.onResume()
        initView()
    }
}
