/*
 * Shows the reason passed in, or a stock message when none is given. "Log in again" resets the
 * XMPP connection, starts the launcher with CLEAR_TOP so the launcher comes back as the top
 * activity, and then closes this screen.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.XMPPConnectionManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.im.R
/**
 * Shown when the account logged in elsewhere (code 901): says so, and offers to log in again.
 */
class UserConflictActivity : OldActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_conflict)
        val description = intent.getStringExtra("description")
        findViewById<TextView>(R.id.tv_conflict_reason).text =
            if (description.isNullOrEmpty()) getString(R.string.your_account_is_logged_in_other_device) else description
        findViewById<TextView>(R.id.btn_login_again).setOnClickListener {
            XMPPConnectionManager.getInstance().resetConnection()
            startActivity(Intent(this, AKeyLauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }
}
