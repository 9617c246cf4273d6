/*
 * Adds divider space below every item and, when needHDivider is set, to the right of every item
 * except each fourth one, then paints those gaps with one solid paint. getItemOffsets reserves the
 * space by adapter position, while onDraw paints by index among the attached children.
 * needHDivider is read on each layout and draw, so changing it takes effect from the next pass.
 */
package im.ui.view

import app.im.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * color is a color resource id, resolved to a color value in init; the divider width defaults to
 * the workspace_item_divider_w dimension in pixels.
 */
class WorkspaceAppDecoration @JvmOverloads constructor(
    private val mContext: Context, color: Int = R.color.main_bg_dark,
    private val itemDividerWidth: Int = mContext.resources.getDimensionPixelSize(
        R.dimen.workspace_item_divider_w)
) : RecyclerView.ItemDecoration() {
    private val dividerPaint = Paint()
    private val tag = "WorkspaceAppDecoration"
    var needHDivider = true

    init {
        dividerPaint.isAntiAlias = true
        // Context.getColor exists from API 23 (M); older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dividerPaint.color = mContext.getColor(color)
        } else {
            dividerPaint.color = mContext.resources.getColor(color)
        }
    }


    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemPos = parent.getChildAdapterPosition(view)
        outRect.bottom += itemDividerWidth
        if (needHDivider) {
            // Positions 3, 7, 11 and so on get no right offset, which ends each group of four.
            if (itemPos % 4 != 3) {
                outRect.right += itemDividerWidth
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // The bottom strip runs from the child's left edge to the parent's right edge and is
            // itemDividerWidth tall.
            c.drawRect(
                child.left.toFloat(),
                child.bottom.toFloat(),
                parent.right.toFloat(),
                (child.bottom + itemDividerWidth).toFloat(),
                dividerPaint)

        }


        if (needHDivider) {
            for (i in 0 until childCount) {
                // Skips attached children at index 3, 7, 11 and so on, matching the offsets left
                // out in getItemOffsets.
                if (i % 4 == 3) {
                    continue
                }
                val child = parent.getChildAt(i)
                c.drawRect(
                    child.right.toFloat(),
                    child.top.toFloat(),
                    (child.right + itemDividerWidth).toFloat(),
                    child.bottom.toFloat(),
                    dividerPaint)
            }

        }
    }
}
