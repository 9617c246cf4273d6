package im.ui.view

import android.view.View

/**
 * A view that holds its content under one container view, which it gives out.
 */
interface IContainerView {
    fun getContainerView(): View?
}
