/*
 * A text watcher that keeps layout.isReady equal to whether the input is empty and swaps the
 * buttons to match. Empty input shows the add-more button and hides the send button; non-empty
 * input does the opposite.
 */
package im.ui.view

import android.text.Editable
import android.text.TextWatcher
import views.ViewUtils

class InputVisibilityWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun afterTextChanged(p0: Editable?) {
        // Visibility changes only when the empty state flips, so typing more characters into
        // non-empty text does nothing; this relies on isReady starting out in agreement with the
        // buttons' initial visibility.
        if (p0.isNullOrEmpty() xor layout.isReady) {
            layout.isReady = (p0.isNullOrEmpty())
            if (p0.isNullOrEmpty()) {
                ViewUtils.gone(layout.normalSendButton)
                ViewUtils.visible(layout.addMoreButton)
            } else {
                ViewUtils.gone(layout.addMoreButton)
                ViewUtils.visible(layout.normalSendButton)
            }
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

}
