package ak.im.ui.activity

/**
 * A screen whose back key can be held back while it works (registration steps, ...).
 */
open class ForbiddenBackActivity : SlideBaseActivity() {
    /** True keeps the screen open when back is pressed. */
    open fun shouldInterceptBack(): Boolean = false

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (shouldInterceptBack()) return
        super.onBackPressed()
    }
}
