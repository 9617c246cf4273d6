/*
 * Smoothly scrolls the given ScrollView down to the lower of its own bottom and the review index
 * layout's bottom.
 */
package ak.im.ui.activity

import im.ui.view.ReviewIndexLayout
import android.widget.ScrollView

class ScrollToBottomCallback(val scrollView: ScrollView, val activity: LaunchReviewActivity) : ReviewIndexLayout.AddCallback {
    override fun callback() {
        val bottom = scrollView.getBottom()
        scrollView.smoothScrollTo(0, bottom.coerceAtLeast(activity.reviewIndexLayout.getBottom()))
    }
}
