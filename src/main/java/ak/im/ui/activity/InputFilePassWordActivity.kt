/*
 * Prompts for a password to open a named file and returns the result through EventBus, not as an
 * activity result. The "isZip" extra chooses between the zip and the plain-file event types for
 * both cancel and confirm, and the activity finishes after either one. The "wrong" extra shows a
 * hint that an earlier attempt failed.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import app.event.FileCloseEvent
import app.event.FilePasswordCancelEvent
import app.event.ZipPasswordEnteredEvent
import app.event.FilePasswordEnteredEvent
import app.im.R
import ak.im.utils.EventBusUtils
import kotlinx.android.synthetic.main.activity_input_file_pwd.*

class InputFilePassWordActivity : OldActivity() {

    companion object {
        val TAG = InviteCodeActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_file_pwd)
        // All three extras are optional; missing booleans default to false.
        val wrong = intent.getBooleanExtra("wrong", false)
        val name = intent.getStringExtra("fileName")
        val isZip = intent.getBooleanExtra("isZip", false)

        codeInput.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Clearing the field to empty disables nextStep, and typing any character enables
                // it again.
                nextStep.isEnabled = codeInput.text != null && codeInput.text!!.isNotEmpty()
            }

        })
        tv_title_back.text = name
        // The title doubles as the back control: it sends FileCloseEvent for a zip and
        // FilePasswordCancelEvent otherwise.
        tv_title_back.setOnClickListener {
            if(isZip)
                EventBusUtils.sendEvent(FileCloseEvent()) else
                    EventBusUtils.sendEvent(FilePasswordCancelEvent())
            finish()
        }
        nextStep.setOnClickListener {
            // The text is sent as typed, without trimming.
            if(isZip)EventBusUtils.sendEvent(ZipPasswordEnteredEvent(codeInput.text.toString()))
            else{
                EventBusUtils.sendEvent(FilePasswordEnteredEvent(codeInput.text.toString()))
            }
            finish()
        }

        // INVISIBLE rather than GONE keeps the hint's space in the layout.
        hintTV.visibility = if (wrong) View.VISIBLE else View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
    }
}
