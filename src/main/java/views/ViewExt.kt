package views

import android.content.Context
import android.view.View

/** Hides the view and frees its space. */
fun View?.gone() {
    this?.visibility = View.GONE
}

/** Shows the view. */
fun View?.visible() {
    this?.visibility = View.VISIBLE
}

/** Hides the view and keeps its space. */
fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}

/** Hides [view] and frees its space, for callers that pass the view. */
@JvmName("goneView")
fun gone(view: View?) = view.gone()

/** Shows [view], for callers that pass the view. */
@JvmName("visibleView")
fun visible(view: View?) = view.visible()

/** Converts [dp] to whole pixels on the screen of [context]. */
fun dp2px(dp: Float, context: Context): Int = ViewUtils.dp2px(dp, context)
