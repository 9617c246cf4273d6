/*
 * Static helpers, reachable from Java through @JvmStatic, that set a view's visibility, convert dp
 * to pixels and color text from a resource; a null view is ignored.
 */
package views

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Visibility and size helpers for views.
 */
object ViewUtils {
    @JvmStatic
    fun gone(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun visible(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun invisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    /**
     * toInt truncates the scaled value: 0.4 dp at density 2.0 gives 0.8, so 0 pixels.
     */
    @JvmStatic
    fun dp2px(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun setTextColorCompat(textView: TextView?, colorRes: Int) {
        textView ?: return
        textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
    }
}
