package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.TextView
import app.im.R

/**
 * What to do when the SMS code does not come.
 */
class TipsActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_code_tips)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
    }
}
