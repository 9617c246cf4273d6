/*
 * Confirms a successful connection. Back closes the screen; go opens BoxTalkCheckMasterActivity
 * and then finishes, so going back from the check screen skips this one.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import app.im.R
import im.ui.view.CustomTextView

/**
 * 连接box成功
 */
class BoxTalkConnectSuccessActivity : SwipeBackActivity() {

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onGoClick(v: View) {
        startActivity(Intent(this@BoxTalkConnectSuccessActivity, BoxTalkCheckMasterActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_connect_success)
        findViewById<CustomTextView>(R.id.back).setOnClickListener{onBackClick(it)}
        findViewById<CustomTextView>(R.id.go).setOnClickListener{onGoClick(it)}
    }
}
