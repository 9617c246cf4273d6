/*
 * Shows the string from the "text" extra on a screen without a title bar, whose back view finishes
 * it; BeepSettingActivity uses it to display server network info.
 */
package app.im

import ak.im.ui.activity.SwipeBackActivity
import im.ui.view.CustomTextView
import android.os.Bundle
import android.view.Window

class DebugActivity : SwipeBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_debug)
        findViewById<CustomTextView>(R.id.debug_text).text = intent.getStringExtra("text")
        findViewById<CustomTextView>(R.id.debug_back).setOnClickListener { finish() }
    }
}
