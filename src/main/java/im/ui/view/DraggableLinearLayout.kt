/*
 * A LinearLayout that follows the finger. On each move it shifts its x and y by the raw screen
 * distance since the previous event, clamped so it stays inside its parent. It consumes every
 * touch event it receives.
 */
package im.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout

class DraggableLinearLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  private var lastRawX = 0f
  private var lastRawY = 0f

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // Raw screen coordinates are used because coordinates relative to this view change as the
        // view itself moves.
        lastRawX = event.rawX
        lastRawY = event.rawY
      }
      MotionEvent.ACTION_MOVE -> {
        val deltaX = event.rawX - lastRawX
        val deltaY = event.rawY - lastRawY

        // 计算新的位置
        var newX = x + deltaX
        var newY = y + deltaY

        // 确保不超出父布局边界
        val parentWidth = (parent as ViewGroup).width - width
        val parentHeight = (parent as ViewGroup).height - height

        newX = newX.coerceIn(0f, parentWidth.toFloat())
        newY = newY.coerceIn(0f, parentHeight.toFloat())

        x = newX
        y = newY

        lastRawX = event.rawX
        lastRawY = event.rawY
      }
    }

    // Returning true for every action, including ACTION_DOWN, keeps the following move events
    // coming to this view.
    return true
  }
}
