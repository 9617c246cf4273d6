/*
 * A clickable text span that posts a ClickEvent on the event bus when tapped and draws its text in
 * a fixed blue with no underline.
 */
package im.ui.view

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.event.ClickEvent
import ak.im.utils.EventBusUtils

class EventClickSpan : ClickableSpan() {

    override fun onClick(p0: View) {
        EventBusUtils.sendEvent(ClickEvent())
    }

    override fun updateDrawState(p0: TextPaint) {
        // The superclass sets the link color and an underline; the two lines after it replace
        // both.
        super.updateDrawState(p0)
        p0.color = Color.parseColor("#0075ff")
        p0.isUnderlineText = false
    }
}
