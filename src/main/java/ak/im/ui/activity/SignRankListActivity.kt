/*
 * Shows a group's sign-in ranking screen. On resume it shows either a closed panel that leads to
 * the sign-in settings or an open panel whose list is fetched off the main thread, ranked by
 * continuous or by cumulative days. State sits in companion fields shared by every instance, so
 * onCreate must set mGroup before onResume reads it. The tabs reload the list by type, the sort
 * button only reorders the loaded entries, and later resumes compare the group's switch with the
 * panel last shown.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.Group
import ak.im.module.UserSignInfo
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.GroupSignInfoManager
import ak.im.utils.Log
import im.ui.view.SignRankAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.asim.protobuf.Garderex
import kotlinx.android.synthetic.main.activity_sign_rank_list.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import views.gone
import views.visible

class SignRankListActivity : SlideBaseActivity() {

    /**
     * Holds this instance's list so onResume can put it back into the shared companion list if
     * another instance has replaced it.
     */
    private var ownList: ArrayList<UserSignInfo>? = null

    companion object {
        lateinit var list: ArrayList<UserSignInfo>
        lateinit var mGroup: Group
        lateinit var groupkey: String
        var isFirst = false
        var fromWhere = false
        var order = false
        /**
         * Records which panel was last built, "open" or "close"; onResume compares it with the
         * group's current switch to spot a change.
         */
        var model = "close"
    }

    /**
     * Builds the closed panel: the open button goes to the settings screen and the banner is
     * loaded from a resource.
     */
    private fun initData() {
        visible(sign_close)
        gone(sign_open)
        to_open_sign.setOnClickListener {
            openSignSettings(mGroup)
        }
        GlideImageManager.getInstance().loadImageFromResource(sign_img, R.drawable.sign_banner)

    }

    /**
     * Sends the group's current sign-in settings as extras, read by key on the settings screen.
     */
    private fun openSignSettings(group: Group) {
        val intent = Intent(this, SignSettingActivity::class.java)
        intent.putExtra("sign_in_message", group.passwordOfSign)
        intent.putExtra("sign_in_switch", group.isOpenOfSign)
        intent.putExtra("sign_in_public", group.isPublicOfSign)
        intent.putExtra("sign_in_auto", group.isAutoOfSign)
        intent.putExtra("aim_group", group.simpleName)
        startActivity(intent)
    }

    /**加载排行榜
     * type 0 按连续天数排行
     *     1按累积天数排行
     **/
    private fun loadRankList(type: Int) {
        // Type 1 selects cumulative ranking; any other value, 0 included, selects continuous.
        val t = if (type == 1) Garderex.RankingType.AllSignInCountDescType
        else Garderex.RankingType.ContinuousSignInCountDescType
        // The fetch runs in the background. The UI block dismisses the progress dialog even when
        // the result is null, and a null result keeps the old entries. The list is filled in place
        // because the adapter holds this same reference.
        doAsync {
            val r = GroupSignInfoManager.getInstance().getGroupSignInfoFromServer(mGroup.simpleName, t)
            uiThread {
                iBaseActivity.dismissPGDialog()
                if (r != null) {
                    list.clear()
                    list.addAll(r)
                    rank_list.adapter!!.notifyDataSetChanged()
                }

            }
        }
    }

    private fun showOpenView() {
        visible(sign_open)
        gone(sign_close)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rank_list.layoutManager = layoutManager
        // A fresh list is made and also stored in ownList, so the adapter, the shared field and
        // this instance all use one object.
        list = ArrayList()
        ownList = list
        val adapter = SignRankAdapter(this, list, mGroup)

        // Items open the detail screen only when this screen was not launched from it; onCreate
        // tests the "from" extra against the detail class's hash code.
        if (!fromWhere) {
            adapter.setOnItemClickListener(object : SignRankAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val userInfo = list[position].userMucSignInInfo
                    val intent = Intent(this@SignRankListActivity, SignDetailActivity::class.java)
                    intent.putExtra("name", userInfo.username)
                    intent.putExtra("groupName", mGroup.simpleName)
                    intent.putExtra("from", SignRankListActivity::class.hashCode())
                    startActivity(intent)
                }
            })
        }
        rank_list.adapter = adapter
        loadRankList(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_rank_list)
        // A missing extra becomes an empty key; if no group matches, the screen closes before any
        // shared state is set.
        groupkey = intent.getStringExtra("aim_group") ?: ""
        val group = GroupManager.getInstance().getGroupBySimpleName(
            GroupManager.getInstance().getSimpleNameByGroupname(groupkey)
        )
        if (group == null) {
            Log.d("SignRankListActivity", "group is null")
            finish()
            return
        }
        fromWhere = intent.getIntExtra("from", -1) == SignDetailActivity::class.hashCode()
        // Makes the next onResume build a panel whatever model holds.
        isFirst = true
        tv_title_back.setOnClickListener { finish() }
        mGroup = group
        sign_setting_btn.setOnClickListener {
            openSignSettings(mGroup)
        }
        if (fromWhere) {
            gone(sign_setting_btn)
        } else {
            visible(sign_setting_btn)
        }

        sign_continu.setOnClickListener {
            // A tap on the tab already shown does nothing; otherwise the dialog shown here is
            // dismissed by loadRankList.
            if (sign_continu_view.visibility != View.VISIBLE) {
                iBaseActivity.showPGDialog("")
                loadRankList(0)
                visible(sign_continu_view)
                gone(sign_cumulative_view)
                sign_continu.setTextColor(ContextCompat.getColor(this, R.color.black_33))
                sign_cumulative.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
            }
        }
        sign_cumulative.setOnClickListener {
            if (sign_cumulative_view.visibility != View.VISIBLE) {
                iBaseActivity.showPGDialog("")
                loadRankList(1)
                visible(sign_cumulative_view)
                gone(sign_continu_view)
                sign_continu.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
                sign_cumulative.setTextColor(ContextCompat.getColor(this, R.color.black_33))
            }
        }
        sign_rank.setOnClickListener {
            // The first tap sorts by descending position (1,2,3 becomes 3,2,1) and the next tap
            // sorts ascending. A later reload restores server order, but the flag keeps its value.
            if (order) {
                sign_rank.setImageResource(R.drawable.reverse_order)
                if (list.size > 1)
                    list.sortWith(Comparator { a: UserSignInfo, b: UserSignInfo ->
                        compareValues(a.position, b.position)
                    })
            } else {
                sign_rank.setImageResource(R.drawable.positive_sequence)
                if (list.size > 1)
                    list.sortWith(Comparator { a: UserSignInfo, b: UserSignInfo ->
                        compareValues(b.position, a.position)
                    })

            }
            order = !order
            rank_list.adapter?.notifyDataSetChanged()

        }

    }

    override fun onResume() {
        super.onResume()
        ownList?.let { list = it }
        // True only on a later resume when the switch no longer matches model; for example model
        // "open" with the switch now off gives true.
        val status = if (!isFirst) {
            if (mGroup.isOpenOfSign) "open" != model else "close" != model
        } else false
        if (isFirst || status) {
            if (mGroup.isOpenOfSign) {
                showOpenView()
                model = "open"
            } else {
                initData()
                model = "close"
            }
        }
        // Later resumes with the open panel refresh the visible tab: type 0 if the cumulative view
        // is gone, else type 1.
        if (isFirst) isFirst = false
        else if (model == "open") {
            if (sign_cumulative_view.visibility == View.GONE) loadRankList(0)
            else loadRankList(1)
        }
        // Leaves the screen when the group's sign-in switch has just been turned off.
        if (model == "close" && status) finish()

    }

}
