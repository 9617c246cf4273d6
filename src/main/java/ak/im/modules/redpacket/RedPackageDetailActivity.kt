/*
 * Shows the detail page for one red packet. The static start call packs the packet body and an
 * optional group id into a nested bundle. onCreate sets up the window and layout, then init reads
 * those extras back, wires the header, button and list, and fetches the packet detail by wallet
 * id. The response fills the title, sender line, status texts, background image and entry list,
 * and the group id picks the group or one-to-one wording. The keys written in start must match
 * those read in readIntentExtras, and the fetch is skipped when no wallet id is present.
 */
package ak.im.modules.redpacket

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.MainActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import api.ResultObserver
import api.WealedgerManager
import kotlinx.android.synthetic.main.activity_red_package_detail.*
import redpacket.RedPacketDetailAdapter
import redpacket.RedPacketDetailResponse
import app.util.RxTransformers
import views.ViewUtils
import display.DisplayNameUtil

class RedPackageDetailActivity : SwipeBackActivity() {
    private val TAG = "RedPackageDetailActivity"
    companion object {
        @JvmStatic
        fun start(activity: Activity, groupId: String?, redPacketMessageBody: RedPacketMessageBody) {
            val intent = Intent(activity, RedPackageDetailActivity::class.java)
            val bundle = Bundle().apply {
                putParcelable("red_package_body_extra", redPacketMessageBody)
                putString("group_bundle_extra", groupId)
            }
            intent.putExtra("red_package_bundle_extra", bundle)
            activity.startActivity(intent)
        }

    }
    /**
     * Copied from the body's walletid in readIntentExtras. Null or empty stops init before the
     * network request.
     */
    private var walletId: String ?=null
    private var redPacketBody: RedPacketMessageBody? = null
    private var adapter: RedPacketDetailAdapter? = null
    /**
     * A non-empty value takes the group branch in the response handler. It is also handed to the
     * adapter.
     */
    private var groupId: String ?= null
    private fun initRecyclerView() {
        val manager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        mRVRedPackageDetail.layoutManager = manager
        // Must run after readIntentExtras so the adapter receives the group id read from the
        // intent.
        adapter = RedPacketDetailAdapter(this, groupId)
        mRVRedPackageDetail.adapter = adapter
    }
    private fun initHeader() {
        mainHeadBack.setOnClickListener {
            finish()
        }
        mainHeadBack.setOnClickListener {
            finish()
        }
        // The cast assumes the header sits in a LinearLayout. The top margin pushes the header
        // below the status bar, because onCreate requests a full-screen layout.
        val params = mainHeadView.layoutParams as LinearLayout.LayoutParams
        params.topMargin = ScreenUtils.getStatusBarHeight(this)
        iBaseActivity.setLeftTextDrawableLeft(mainHeadBack, R.drawable.ic_back_white)
    }

    /**
     * Order matters: extras must be read before the list is built and before the wallet id check,
     * and the views exist only after setContentView in onCreate.
     */
    private fun init() {
        initHeader()
        readIntentExtras()
        initView()
        initRecyclerView()
        if (TextUtils.isEmpty(walletId)) return
        // The call is composed with the shared async transformer and bound through
        // bindAutoDispose, so the subscription follows this activity's lifecycle.
        WealedgerManager.getWealedgerAPI()
            .getPocketDetail(walletId!!)
            .compose(RxTransformers.applyObservableAsync())
            .`as`(bindAutoDispose())
            .subscribe(object : ResultObserver<RedPacketDetailResponse>() {
                override fun onHandleSuccess(t: RedPacketDetailResponse) {
                    // The group-aware name lookup is used only when a group id is present. A null
                    // or empty groupId uses the plain user lookup.
                    val userDisplayName = if (groupId.isNullOrEmpty()) DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(t.data.from)
                    else DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(t.data.from, groupId)
                    val type = redPacketBody?.groupRedpocketType
                    mTVRedPackageTitle.text = t.data.title
                    // takeIf turns an empty group id into null, so both null and empty fall
                    // through to the run block below.
                    groupId?.takeIf { !it.isNullOrEmpty() }?.let {
                        Log.i(TAG, "mGroup is $it, we think the chat type is single chat")
                        ViewUtils.visible(mLLGroupRedPacketStatus)
                        val randomRedPackInfo = ResourceUtils.getString(context, R.string.ylt_red_packet_of_somebody_mode,
                                userDisplayName,
                                when (redPacketBody?.groupRedpocketType) {
                                    "ave" -> ResourceUtils.getString(context, R.string.ylt_identical_red_packet)
                                    else -> ResourceUtils.getString(context, R.string.ylt_random_red_packet)
                                }
                        )
                        mTVRedPackageFrom.text = randomRedPackInfo
                        // A positive spanTime is treated as finished: the status shows the over
                        // text plus num and the time between createTime and updateTime, both
                        // parsed with the same pattern. Otherwise it shows toMoney and money as
                        // floats, and num against the size of the returned list.
                        if (t.data.spanTime > 0) {
                            mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_over)
                            val start = DateUtils.str2Date(t.data.createTime, "yyyy-MM-dd HH:mm:ss")
                            val end = DateUtils.str2Date(t.data.updateTime, "yyyy-MM-dd HH:mm:ss")
                            mTVGroupRedPacketStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_time,
                                    t.data.num, DateUtils.getTimeDifference(start, end));
                        } else {
                            mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_sum,
                                    t.data.toMoney.toFloat(), t.data.money.toFloat());
                            mTVGroupRedPacketStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_group_number,
                                    t.data.num, t.data.list.size);
                        }

                    } ?: run {
                        Log.i(TAG, "mGroup is null or empty, we think the chat type is single chat")
                        mTVRedPackageFrom.text = ResourceUtils.getString(context, R.string.ylt_red_packet_of_somebody,
                                userDisplayName);
                        // In the one-to-one case, spanTime picks between the plain amount text and
                        // the not-opened text. Both format money as a float.
                        if (t.data.spanTime > 0) {
                            mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.x_yuan,
                                    t.data.money.toFloat());
                        } else {
                            mTVRedPackageStatus.text = ResourceUtils.getString(context, R.string.ylt_red_packet_not_open,
                                    t.data.money.toFloat());
                        }
                    }
                    // The same spanTime test chooses the image variant: x3 when positive, x2
                    // otherwise. For example, spanTime 0 loads x2.
                    val url = if (t.data.spanTime > 0) {
                        t.data.theme.url.x3
                    } else {
                        t.data.theme.url.x2
                    }
                    GlideImageManager.getInstance().displayForViewBackground(url, R.drawable.ic_red_packet_detail_bg,
                            bg, ImageView.ScaleType.CENTER_CROP
                    )
                    // Entries are appended after the header views are filled, from the same
                    // response.
                    adapter?.addAll(t.data.list)
                }
            })
    }

    private fun initView() {
        mBtnMyFortune.setOnClickListener {
            MainActivity.startFragment(this, 1)
        }
    }

    private fun readIntentExtras() {
        val bundleExtra = intent?.getBundleExtra("red_package_bundle_extra")
        redPacketBody = bundleExtra?.getParcelable("red_package_body_extra")
        // Reads the outer bundle a second time with the same key. A missing bundle leaves groupId
        // null.
        groupId = intent?.getBundleExtra("red_package_bundle_extra")?.getString("group_bundle_extra")
        walletId = redPacketBody?.walletid
    }

    fun closePage() {
        finish()
    }

    /**
     * Passing 0 for both animations removes the transition on every close, including closePage and
     * the header back button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        doNotRefreshTitle = true
        iBaseActivity.requestFullScreenAndLayoutStable(false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_red_package_detail)
        init()
    }
}
