/*
 * Only shows a fixed explanatory layout whose back control closes the screen. The no-title feature
 * is requested before super.onCreate, because Android accepts it only before content is set.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.TextView
import app.im.R

/**
 * Tells how the PIN of the certificate is reset.
 */
class ResetPinActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pin)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
    }
}
