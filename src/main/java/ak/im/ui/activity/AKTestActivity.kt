/*
 * Test screen with two buttons: one sends a batch of image messages in the background, the other
 * runs AKCUnitTest.test and opens DebugActivity with the text its callback returns. Each path
 * shows a progress dialog first and dismisses it on the UI thread when done.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.im.DebugActivity
import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCUnitTest
import ak.im.uitls.AKCUnitTest.Companion.MsgType
import im.ui.view.ContentEditText
import im.ui.view.CustomTextView
import org.jetbrains.anko.doAsync

class AKTestActivity : OldActivity() {

    companion object {
        /**
         * Image count used when the imagesSize field is left empty.
         */
        private const val photoNum = 30
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_aktest_layout)

        findViewById<CustomTextView>(R.id.imagesBtn).setOnClickListener {
            sendImageTest(it)
        }
        findViewById<CustomTextView>(R.id.normalBtn).setOnClickListener {
            runTestAndOpenDebug(it)
        }
    }

    private fun sendImageTest(v: View?) {
        iBaseActivity.showPGDialog("running..")
        doAsync {
            // The field is read inside the background block; a blank field falls back to photoNum,
            // so blank gives 30 sends.
            val t = findViewById<ContentEditText>(R.id.imagesSize).text
            val num = if (t.isNullOrEmpty()) {
                photoNum
            } else {
                t?.toString()!!.toInt()
            }
            AppConfigManager.getInstance().testImageCount = num
            (0 until num).forEach { _ ->
                AKCUnitTest.sendMessage(MsgType.IMAGE, true, true)
            }
            // Dialogs must be touched on the UI thread, so dismissal is posted back after the loop
            // finishes.
            runOnUiThread {
                iBaseActivity.dismissPGDialog()
            }
        }
    }

    private fun runTestAndOpenDebug(v: View?) {
        iBaseActivity.showPGDialog("running..")
        AKCUnitTest.test {
            runOnUiThread {
                openDebugActivity(it)
            }
        }
    }

    private fun openDebugActivity(text: String) {
        // Closes the dialog shown by runTestAndOpenDebug before leaving, and passes the result
        // under the extra key "text".
        iBaseActivity.dismissPGDialog()
        startActivity(Intent(this, DebugActivity::class.java).also {
            it.putExtra("text", text)
        })
    }
}
