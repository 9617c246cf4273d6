package app.blocklist

import ak.application.AKApplication
import app.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.ui.activity.BaseFragment
import ak.im.utils.Log
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.IdRes
import events.SecurityChangedEvent
import views.ViewUtils

/**
 * The subclass layout sits in a ViewStub and is inflated only once the page is visible to the
 * user. mHasInflated stops a second inflation until the view is destroyed or the fragment detaches.
 */
abstract class LazyBaseFragment : BaseFragment() {
    private var viewStub: ViewStub? = null
    private var rootView: View? = null
    private var contentView: View? =  null
    var TAG = "LazyBaseFragment:${hashCode()}"

    var mHasInflated = false

    internal abstract fun getViewStubLayoutResource(): Int

    abstract fun onCreateViewAfterViewStubInflated(view: View?)

    private fun onViewInflated(view: View?) {
        mHasInflated = true
        Log.i(TAG, "after view stub inflate")
        updateSecurityVisibility()
    }

    fun <T : View> find(@IdRes id: Int): T {
        return rootView?.findViewById(id)!!
    }

    fun handleSecurityChangedEvent(event: SecurityChangedEvent) {
        updateSecurityVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.base_fragment_layout, container, false)
        viewStub = rootView.findViewById(R.id.fragmentViewStub)
        viewStub?.layoutResource = getViewStubLayoutResource()
        Log.i(TAG, "check on create view,visible:$userVisibleHint,hasInflate:$mHasInflated,mViewStub is null:${viewStub == null}")
        contentView = rootView
        this.rootView = rootView
        // If the page is already visible when the view is created, inflate now. Otherwise
        // setUserVisibleHint inflates it later.
        if (userVisibleHint && !mHasInflated) {// 判断当前页面是否可见
            onCreateViewAfterViewStubInflated(viewStub?.inflate())
            onViewInflated(rootView)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewStub = null
        mHasInflated = false
    }

    override fun onDetach() {
        super.onDetach()
        Log.i(TAG, "lazy fragment on detach")
        // Resetting the flag lets a re-attached fragment inflate its stub again.
        mHasInflated = false
    }

    /**
     * The first child of the root is shown only when AKeyManager.isSecurity() is true. Nothing
     * changes before inflation or while logged out.
     */
    private fun updateSecurityVisibility() {
        // app没有登录状态下，不需要触发
        if (!mHasInflated || !AKApplication.isAppHadLogin()) {
            return
        }
        val contentViewGroup = contentView as ViewGroup
        if (AKeyManager.isSecurity()) {
            ViewUtils.visible(contentViewGroup.getChildAt(0))
        } else {
            ViewUtils.gone(contentViewGroup.getChildAt(0))
        }
    }

    override fun onResume() {
        super.onResume()
        updateSecurityVisibility()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.i(TAG, "set user visible hint:$isVisibleToUser,inflate:$mHasInflated")
        val e = Exception("check invoke-stack-$isVisibleToUser")

        // 判断当前页面是否可见
        if (isVisibleToUser && viewStub != null && !mHasInflated && activity != null) {
            onCreateViewAfterViewStubInflated(viewStub?.inflate())
            onViewInflated(view)
        }
    }

    /** The host's context, as the lazy pages read it; only valid while attached. */
    val mContext: android.content.Context
        get() = requireContext()
}

/** The fragment's log tag, as the lazy pages read it. */
fun LazyBaseFragment.getTAG(): String = TAG

/** The host's context, as the lazy pages read it; only valid while attached. */
val LazyBaseFragment.mContext: android.content.Context
    get() = requireContext()
