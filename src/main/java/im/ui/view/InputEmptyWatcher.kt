/*
 * A text watcher that keeps layout.isReady equal to whether the input text is empty.
 */
package im.ui.view

import android.text.Editable
import android.text.TextWatcher

class InputEmptyWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun afterTextChanged(p0: Editable?) {
        // xor is true only when emptiness and isReady disagree, so the flag is written only when
        // it changes; e.g. empty text with isReady false sets it to true.
        if (p0.isNullOrEmpty() xor layout.isReady) {
            layout.isReady = (p0.isNullOrEmpty())
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

}
