/*
 * Hands touch gestures between the web view and its parent. A touch down asks the parent not to
 * intercept, and a downward drag while the page sits at its top gives the gesture back so the
 * parent can scroll. onScrollChanged keeps the vertical offset that onTouchEvent checks.
 */
package im.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class NestedScrollWebView : AdvancedWebView {

    private var touchDownY = -1f
    private var scrollY = -1

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        scrollY = t
        if (scrollY <= 0) {
            //1.子View可以触摸HTML
            requestDisallowInterceptTouchEvent(false)
        }
        super.onScrollChanged(l, t, oldl, oldt)
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            //2.子HTML父View不允许
            requestDisallowInterceptTouchEvent(true)
            touchDownY = event.y
        }
        else if (event.y - touchDownY > 1 && scrollY < 1) {
            //3.可以触摸预览首部区域
            requestDisallowInterceptTouchEvent(false)
            // A move of more than one pixel below the touch-down point while the offset is under 1
            // declines the event; for example, down at y=100 and now at y=102.
            return false
        }
        return super.onTouchEvent(event)
    }
}
