/*
 * A text view that reports a measured width 10% wider than its content needs, leaving the height
 * unchanged.
 */
package im.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class ItalicTextView : AppCompatTextView {
    constructor(mContext: Context) : super(mContext)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width: Int = measuredWidth
        // e.g. 200 px becomes 220; toInt truncates the extra, so 15 px becomes 16 (1.5 rounded
        // down to 1).
        setMeasuredDimension(width + (width * 0.1F).toInt(), measuredHeight)
    }

    constructor(mContext: Context, mAttributeSet: AttributeSet) : super(mContext, mAttributeSet)
    constructor(mContext: Context, mAttributeSet: AttributeSet, defStyleAttr: Int) : super(mContext, mAttributeSet, defStyleAttr)
}
