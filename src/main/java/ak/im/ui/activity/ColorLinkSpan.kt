/*
 * Clickable text span that paints its link in the given color without underline and, on click,
 * posts a PolicyLinkClickedEvent carrying a fixed identifier.
 */
package ak.im.ui.activity

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.event.PolicyLinkClickedEvent
import ak.im.utils.EventBusUtils

class ColorLinkSpan(private val color: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        EventBusUtils.sendEvent(PolicyLinkClickedEvent("62c151646774c20e"))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = color
        ds.isUnderlineText = false // 去掉下划线
    }
}
