package ak.im.ui.activity

import android.os.Bundle
import android.widget.TextView
import app.im.R

/**
 * The page shown once a sign-up is done, or (extra "type" = "complain") once a complaint is
 * submitted; OK closes it.
 */
class SignUpSuccessActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_success)
        val isComplaint = "complain" == intent.getStringExtra("type")
        findViewById<TextView>(R.id.sign_up_success_text).setText(
            if (isComplaint) R.string.complain_success_text else R.string.sign_up_success_text)
        findViewById<TextView>(R.id.sign_up_success_ok).setOnClickListener { finish() }
    }
}
