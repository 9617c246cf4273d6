/*
 * Same as ColorLinkSpan apart from the fixed identifier in its event, so the two spans post events
 * that subscribers can tell apart.
 */
package ak.im.ui.activity

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.event.PolicyLinkClickedEvent
import ak.im.utils.EventBusUtils

class ColorLinkSpanAlt(private val color: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        EventBusUtils.sendEvent(PolicyLinkClickedEvent("234fr56gce5gc5t5"))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = color
        ds.isUnderlineText = false // 去掉下划线
    }
}
