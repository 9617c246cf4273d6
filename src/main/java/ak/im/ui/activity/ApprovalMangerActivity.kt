/*
 * Shows approval lists in a pager whose pages depend on the approval type passed in the starting
 * intent. On each start, the intent's display name goes into the title view, and the type goes
 * through switchView to showFragments. The first time, showFragments builds the pages:
 * "my_approval" gets two pages ("processing" and "processed") with the tab bar shown, and any
 * other type gets one page with the bar hidden. Tab clicks and page-change callbacks both go
 * through selectPage, which tracks lastPage so the tab colors change only on a real page change.
 * An event-bus subscriber, registered in onCreate and removed in onDestroy, updates the count
 * badge.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.ApprovalManger
import im.ui.view.ActivityView
import im.ui.view.NonSwipeableViewPager
import im.ui.view.TabsPagerAdapter
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import app.presenter.impl.SubscriptionPresenterImpl
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.blocklist.ApprovalFragments
import app.event.ApprovalCountEvent
import views.gone
import views.visible
import j0.ApprovalManagerView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import contract.Presenter
import java.util.ArrayList

class ApprovalMangerActivity : SwipeBackActivity(), ActivityView, ApprovalManagerView {

    /**
     * Set at the start of showFragments and checked in switchView, so the fragments are built only
     * once even though loadIntentData runs on every onStart.
     */
    private var fragmentsLoaded = false
    private var viewPager: NonSwipeableViewPager? = null
    private var adapter: TabsPagerAdapter? = null
    private var presenter: Presenter? = null

    private var tabNavigation: View? = null
    private var myApprovalTab: TextView? = null
    private var haveApprovalTab: TextView? = null
    private var currentTab: Int = 0
    private var titleBack: TextView? = null
    private var newMsgNumText: TextView? = null
    private var initialized = false

    companion object {
        private const val TAG = "ApprovalMangerActivity"
    }

    private fun showFragments(type: String) {
        fragmentsLoaded = true
        val fragments = ArrayList<Fragment>()

        if ("my_approval" == type) {
            fragments.add(ApprovalFragments.newInstance("processing"))
            fragments.add(ApprovalFragments.newInstance("processed"))
            tabNavigation.visible()
        } else {
            fragments.add(ApprovalFragments.newInstance(type))
            tabNavigation.gone()
        }
        // The pager is looked up here rather than in init, so selectPage logs and returns without
        // effect until showFragments has run.
        viewPager = findViewById<View>(R.id.vp_container) as? NonSwipeableViewPager

        adapter = TabsPagerAdapter(supportFragmentManager, fragments)

        viewPager!!.adapter = adapter;
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // lastPage is still -1 here, so doChange(-1, 0) colors tab 0 as selected even though the
        // pager already shows page 0.
        selectPage(0)
    }

    override fun showToastMessage(content: String) {
        iBaseActivity.showToast(content)
    }

    private fun loadIntentData() {
        val intent = intent

        // A missing type extra becomes an empty string, which is not "my_approval", so
        // showFragments builds a single page for "" and hides the tabs.
        val approvalName = intent.getStringExtra("EXTRA_APPROVAL_TYPE") ?: ""
        val displayName = intent.getStringExtra("EXTRA_APPROVAL_TYPE_NAME")
        titleBack!!.text = displayName
        switchView(approvalName)
    }

    private fun onMyApprovalClick(v: View) {
        selectPage(0)
    }

    private fun onHaveApprovalClick(v: View) {
        selectPage(1)
    }

    private fun init() {
        presenter = SubscriptionPresenterImpl(this)
        tabNavigation = findViewById(R.id.tab_navigation_approval)
        myApprovalTab = findViewById<View>(R.id.tv_for_my_approval) as TextView
        haveApprovalTab = findViewById<View>(R.id.tv_have_approval) as TextView
        newMsgNumText = findViewById<View>(R.id.new_msg_num_txt) as TextView
        myApprovalTab!!.setOnClickListener { onMyApprovalClick(it) }
        haveApprovalTab!!.setOnClickListener { onHaveApprovalClick(it) }

        titleBack = findViewById<View>(R.id.tv_title_back) as TextView
        titleBack!!.setOnClickListener(this::onBackClick)
        if (!initialized) {
            initialized = true
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Starts at -1, which matches no page index, so the first selectPage call always recolors the
     * tabs.
     */
    private var lastPage = -1

    private fun selectPage(position: Int) {
        if (viewPager == null) {
            Log.w(TAG, "mlayout is null")
            return
        }
        // The page listener also calls selectPage, and the oldPage != newPage check in doChange
        // limits recoloring to actual page changes.
        viewPager!!.setCurrentItem(position)
        doChange(lastPage, position)
        lastPage = position
    }

    /**
     * 更新控件颜色
     */
    private fun updateTabColors(position: Int) {
        currentTab = position
        // Only positions 0 and 1 change the colors; any other position still updates currentTab
        // but leaves both tab colors unchanged.
        when (position) {
            0 -> {
                myApprovalTab!!.setTextColor(ContextCompat.getColor(this, R.color.green_68))
                haveApprovalTab!!.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
            }
            1 -> {
                myApprovalTab!!.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
                haveApprovalTab!!.setTextColor(ContextCompat.getColor(this, R.color.green_68))
            }

        }
    }

    override fun doChange(oldPage: Int, newPage: Int) {
        if (oldPage != newPage) {
            updateTabColors(newPage);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // This must run before setContentView sets the content. Any exception during setup
            // logs and finishes the activity instead of leaving it partly built.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_approval_manger)
            init()
            EventBusUtils.register(this)
        } catch (e: Exception) {
            Log.i(TAG, " onCreate")
            e.printStackTrace()
            finish()
        }
    }

    override fun onDestroy() {
        // Releases the presenter created in init, then stops event delivery before the base class
        // tears down the activity.
        presenter!!.destroy()
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ApprovalCountEvent) {
        // The size is compared with 0L. For example, a size of 3 shows the badge with "3", and a
        // size of 0 hides it.
        val count = ApprovalManger.getInstance().listSize
        if (count > 0L) {
            newMsgNumText.visible()
            newMsgNumText?.text = count.toString()
        } else {
            newMsgNumText.gone()
        }

    }

    override fun onStart() {
        super.onStart()
        loadIntentData()
    }

    override fun switchView(type: String) {
        AppConfigManager.getInstance().publicSwitch
        if (!fragmentsLoaded) {
            showFragments(type)
        }
    }

}
