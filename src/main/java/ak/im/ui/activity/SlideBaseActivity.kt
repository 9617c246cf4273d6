/*
 * Kotlin counterpart of SwipeBackActivity, built on BaseActivity. The swipe layout is created in
 * onCreate and attached in onPostCreate, after the subclass has set its content view, and every
 * SwipeBackHost method forwards to that layout.
 */
package ak.im.ui.activity

import android.os.Bundle
import im.ui.view.SwipeBackLayout

/**
 * Kotlin screens' base: a BaseActivity that the user can swipe away from the left edge.
 */
open class SlideBaseActivity : BaseActivity(), SwipeBackHost {
    /**
     * lateinit, so calling any SwipeBackHost method before onCreate throws.
     */
    private lateinit var swipeBack: SwipeBackLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeBack = SwipeBackLayout(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        swipeBack.attachToActivity(this)
    }

    override fun getSwipeBackLayout(): SwipeBackLayout = swipeBack

    override fun setSwipeBackEnable(enable: Boolean) {
        swipeBack.setEnableGesture(enable)
    }

    override fun scrollToFinishActivity() {
        swipeBack.scrollToFinishActivity()
    }
}
