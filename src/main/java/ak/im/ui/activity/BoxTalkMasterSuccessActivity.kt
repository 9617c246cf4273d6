/*
 * Shows a success screen with two exits: back simply closes it, while the check button finishes
 * every AKeyLauncherActivity still held in the application's activity list, then starts a new
 * launcher carrying the LAUNCHER_PURPOSE extra under "purpose" and closes this screen. Any error
 * while walking the list is only printed, so the new launcher still starts.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BroadcastActions
import app.im.R
import android.content.Intent
import android.os.Bundle
import android.view.Window
import kotlinx.android.synthetic.main.activity_box_talk_check_master_success.*

class BoxTalkMasterSuccessActivity : SwipeBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before the content view is set, so this runs ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_check_master_success)
        back.setOnClickListener {
            finish()
        }
        check.setOnClickListener {
            // close any launcher still open before starting a new one
            try {
                for (a in AKApplication.getActivityList()) {
                    if (a.get() is AKeyLauncherActivity) {
                        a.get()!!.finish()
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            val i = Intent(this@BoxTalkMasterSuccessActivity, AKeyLauncherActivity::class.java)
            i.putExtra("purpose", BroadcastActions.LAUNCHER_PURPOSE)
            startActivity(i)
            finish()
        }
    }
}
