package ak.im.ui.activity

import android.os.Bundle
import android.widget.TextView
import app.im.R

/**
 * The page shown once a sign-up (or, with extra "type" = "complain", a complaint) went through;
 * its button closes it.
 */
class SignUpSuccessActivity : SwipeBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_success)
        val complaint = "complain" == intent.getStringExtra("type")
        findViewById<TextView>(R.id.tv_success_title).setText(
            if (complaint) R.string.success_complaint_title else R.string.success_sign_up_title
        )
        findViewById<TextView>(R.id.tv_success_hint).setText(
            if (complaint) R.string.success_complaint_hint else R.string.success_sign_up_hint
        )
        findViewById<TextView>(R.id.btn_success_done).setOnClickListener { finish() }
    }
}
