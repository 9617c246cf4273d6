// Interim: the shortest main screen that the login needs, until the main screen's own
// MainActivity.java (area main) is in the build; then this file goes.
package ak.im.ui.activity

import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.im.IdRes
import app.im.LayoutRes
import app.im.StringRes

class MainActivity : OldActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_main_interim)
        findViewById<TextView>(IdRes.tv_logged_in).text =
            ResourceUtils.getString(this, StringRes.logged_in_as, AppConfigManager.getInstance().username)
    }

    companion object {
        /** Opens the main screen; the interim screen has no tabs, so index is only passed on. */
        @JvmStatic
        fun startFragment(activity: Activity, index: Int) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("start_index_extra", index)
            activity.startActivity(intent)
        }
    }
}
