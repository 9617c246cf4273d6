/*
 * Shows a static tips layout whose back image closes the screen through a listener field.
 */
package app.im

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class FcmTipsActivity :AppCompatActivity() {
    private fun onBackClick(it: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fcm_tips)
        findViewById<ImageView>(R.id.back).setOnClickListener(mCancelListener)
    }
    /**
     * Property initializers run at construction, so this listener is already set when onCreate
     * attaches it.
     */
    private val mCancelListener: View.OnClickListener = View.OnClickListener {
        onBackClick(it)
    }
}
