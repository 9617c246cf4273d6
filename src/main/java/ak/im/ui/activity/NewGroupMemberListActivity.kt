/*
 * Shows a group's members, or in attention mode only the group's attention list, in a searchable
 * list with a per-member action dialog. onCreate resolves the group from the intent and, for
 * owners and managers, may first fetch last-seen data before calling sortData. sortData rebuilds
 * listData on a background thread under a lock on the activity, snapshots it into allListData, and
 * then calls init on the UI thread to bind views and the adapter. Searching filters that snapshot
 * back into listData, and group refresh or name events run sortData again.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.module.UserLastSeenData
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.GroupUserComparator
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.GroupNameEvent
import app.event.GroupRefreshEvent
import im.ui.view.GroupMemberAdapter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_member_list.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class NewGroupMemberListActivity : SwipeBackActivity() {
    /**
     * Resolved in onCreate; if it cannot be found the activity finishes, so later methods
     * dereference it with !!.
     */
    var mGroup: Group? = null
    /**
     * Set only by pull-to-refresh and cleared when the last-seen query ends, so a pull while a
     * refresh is running starts no second query.
     */
    var isRefreshing = false
    /**
     * True shows all members with search and add; false shows only the attention list with the
     * message bar. The intent extra defaults to false.
     */
    var isMember = true
    /**
     * The list the adapter displays; a search replaces its contents with a filtered copy.
     */
    var listData = ArrayList<GroupUser>()
    /**
     * Unfiltered snapshot of listData taken after each sort and the source every search filters
     * from; it is written and read under the activity's lock.
     */
    var allListData = ArrayList<GroupUser>()
    var memberAdapter: GroupMemberAdapter? = null
    /**
     * Names of members who are the user's friends, refilled by sort in member mode only, so
     * attention mode never triggers the friends last-seen query.
     */
    val friendList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_list)
        EventBusUtils.register(this)
        doNotRefreshTitle = true
        // The extra is first mapped to a simple name, and the group is then looked up by that
        // simple name.
        val simpleName = intent.getStringExtra("aim_group")
        mGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(simpleName))
        if (mGroup == null) {
            Log.w("NewGroupMemberListActivity", "group is null")
            finish()
            return
        } else {
            isMember = intent.getBooleanExtra("display_whole_group_member", false)
            // Only owners and managers viewing all members get last-seen data and pull-to-refresh;
            // everyone else goes straight to sortData with refresh disabled.
            if (isMember && mGroup!!.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {

                fun queryData() {
                    // Results are stored per username in the shared stranger map. Whether the
                    // query succeeds, returns a nonzero code or fails, the list is re-sorted and
                    // the refresh control is reset and enabled again.
                    GroupManager.getInstance().queryGroupLastSeen(mGroup?.simpleName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe({
                        if (it.result.returnCode == 0) {
                            if (it.userLastSeenInfoList.isNotEmpty()) {
                                for (i in it.userLastSeenInfoList) {
                                    UserManager.getInstance().strangerLastSeenDataHashMap[i.username] = UserLastSeenData(i)
                                }
                            }
                        }
                        sortData()
                        isRefreshing = false
                        btn_refresh_view.isRefreshing = false
                        btn_refresh_view.isEnabled = true
                    }, {
                        Log.e("NewGroupMemberListActivity", "queryGroupLastSeen error is ${it.message}")
                        sortData()
                        isRefreshing = false
                        btn_refresh_view.isRefreshing = false
                        btn_refresh_view.isEnabled = true
                    })
                }

                // Initial load; later loads come only from the pull gesture.
                queryData()
                btn_refresh_view.setOnRefreshListener {
                    if (!isRefreshing) {
                        isRefreshing = true
                        btn_refresh_view.isEnabled = false
                        queryData()
                    }
                }
            } else {
                btn_refresh_view.isEnabled = false
                sortData()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupRefreshEvent) {
        // Events without a simple name are logged and dropped; otherwise only events for this
        // group cause a re-sort.
        if (event.simpleName == null) {
            Log.w("NewGroupMemberListActivity", "simple is null,ignore this event")
        } else {
            if (mGroup?.simpleName == event.simpleName) sortData()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupNameEvent) {
        // Matches this group by its name rather than by its simple name.
        if (mGroup != null && mGroup!!.name == event.name) sortData()
    }

    /**
     * Runs at the end of every sortData, once the data is ready. It binds the title and
     * visibility, sets a new adapter over listData and attaches the click and search listeners.
     */
    private fun init() {
        val ownerOrAdmin = mGroup!!.isOwnerOrManager(UserManager.getInstance().userMe.jid)
        back.setOnClickListener { finish() }
        title_txt.text = ResourceUtils.getString(context, if (isMember) R.string.group_member else R.string.specail_attention)

        ll_search.visibility = if (isMember) View.VISIBLE else View.GONE
        //如果不是群主或管理员，不能添加群成员
        add_member.visibility = if (isMember && ownerOrAdmin) View.VISIBLE else View.GONE
        bottom_layout.visibility = if (!isMember) View.VISIBLE else View.GONE
        memberAdapter = GroupMemberAdapter(this, listData, mGroup!!, isMember)
        recycle_view.adapter = memberAdapter
        recycle_view.layoutManager = LinearLayoutManager(this)
        // Tapping the search row focuses the field and opens the soft keyboard explicitly.
        ll_search.setOnClickListener {
            search_text.requestFocusFromTouch()
            search_text.performClick()
            val lManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            lManager.showSoftInput(search_text, 0)
        }
        search_text.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each edit runs the search again with the whole current text.
            override fun afterTextChanged(s: Editable?) {
                searchMembers(search_text.text.toString())
            }
        })
        add_member.setOnClickListener {
            startAddMemberActivity()
        }
        to_message.setOnClickListener {
            GardeRexUtils.watchSpecialAttentionMsg(this@NewGroupMemberListActivity, mGroup!!.name)
        }
    }

    /**
     * In off-server mode a dialog is shown instead. Otherwise only owners and managers continue,
     * reusing this activity's intent retargeted to UserListActivity with request code 20.
     */
    private fun startAddMemberActivity() {
        if (AppConfigManager.getInstance().isOffServerModel) {
            GardeRexUtils.showServerOffDialog(this@NewGroupMemberListActivity)
            return
        } else if (mGroup != null && mGroup!!.isOwnerOrManager(UserManager.getInstance().userMe.jid)) {
            intent.setClass(context, UserListActivity::class.java)
            intent.putExtra("purpose", "add_group_member")
            intent.putExtra("aim_group", mGroup!!.simpleName)
            intent.putExtra("radioMode", false)
            startActivityForResult(intent, 20)
        }
    }

    /**
     * Rebuilds listData from the usernames in the attention list and skips names that are no
     * longer members; if the attention list is null, listData is left as it was.
     */
    private fun loadAttentionMembers() {
        val attenList = mGroup!!.getmAttentionList()
        if (attenList != null) {
            listData.clear()
            for (i in 0 until attenList.size) {
                val username = attenList.getString(i)
                val groupUser = mGroup!!.getMemberByName(username)
                if (groupUser != null)
                    listData.add(groupUser)
            }
        }
    }

    /**
     * Copies allListData under the lock, then on a worker thread drops each member whose display
     * name does not contain the filter, ignoring case in the default locale. An empty filter keeps
     * everyone, and the result replaces listData on the UI thread.
     */
    private fun searchMembers(filter: String) {
        doAsync {

            val result = ArrayList<GroupUser>()
            synchronized(this@NewGroupMemberListActivity) {
                result.addAll(allListData)
            }
            //模糊匹配
            if (!TextUtils.isEmpty(filter)) {
                val each = result.iterator()
                while (each.hasNext()) {
                    val obj = each.next()
                    if (obj is GroupUser) {
                        val groupUser = obj.displayName
                        if (!groupUser.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                            each.remove()
                        }
                    }
                }
            }
            runOnUiThread {
                synchronized(this@NewGroupMemberListActivity) {
                    listData.clear()
                    listData.addAll(result)
                }
                memberAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Refills listData from the source for the current mode; in sortData it is called while the
     * activity's lock is held.
     */
    fun initData() {
        if (isMember) {
            listData.clear()
            listData.addAll(mGroup!!.memberMap.values)
        } else {
            loadAttentionMembers()
        }
    }

    /**
     * Builds a full-screen dialog with one centred 44dp row for each operation offered for this
     * member. Tapping a row runs its operation and closes the dialog, and the cancel and outer
     * views only close it.
     */
    fun showMore(member: GroupUser) {
        val dialog = Dialog(this@NewGroupMemberListActivity)
        val contentView = layoutInflater.inflate(R.layout.new_user_info_dialog, null)
        val linearLayout = contentView.findViewById<LinearLayout>(R.id.root_view)
        val layout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(44))
        val operations = GardeRexUtils.getGroupMemberHandleItem(member, mGroup!!, iBaseActivity, isMember)
        for (operation in operations) {
            val tv = TextView(this@NewGroupMemberListActivity)
            tv.text = operation.getmName()
            tv.layoutParams = layout
            tv.gravity = Gravity.CENTER
            tv.setTextColor(ContextCompat.getColor(this, R.color.bonchat_text_black))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            tv.setOnClickListener {
                operation.doOperation()
                dialog.dismiss()
            }
            linearLayout.addView(tv)
        }
        contentView.findViewById<View>(R.id.cancel_btn).setOnClickListener { dialog.dismiss() }
        contentView.findViewById<View>(R.id.outBtn).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(contentView)
        dialog.show()
        // The window background and size are set after show; -1 is MATCH_PARENT for both
        // dimensions.
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent_absolute)
        dialog.window!!.setLayout(-1, -1)
    }

    /**
     * Sorts with GroupUserComparator, then in member mode moves the owner to the front followed by
     * the managers in sorted order. Example: [a, b(manager), c(owner), d(manager)] gives listOwner
     * [c, b, d] and listData [c, b, d, a]. The owner is checked first because isOwnerOrManager
     * would also match the owner.
     */
    fun sort() {
        friendList.clear()
        //get owner and admin
        val listOwner = ArrayList<GroupUser>()
        listData.sortWith(GroupUserComparator(true))
        //只有群成员列表时才存在群主和管理员
        if (mGroup != null && isMember) {
            for (m in listData) {
                if (mGroup!!.isOwner(m.name)) {
                    m.groupRole = "group_owner"
                    // Inserted at index 0 so the owner comes before managers found earlier in the
                    // sorted order.
                    listOwner.add(0, m)
                } else if (mGroup!!.isOwnerOrManager(m.name)) {
                    m.groupRole = "group_manager"
                    listOwner.add(m)
                }
                if (UserManager.getInstance().isMyFriend(m.name)) {
                    friendList.add(m.name)
                }
            }
        }

        if (listOwner != null) {
            listData.removeAll(listOwner)
            listData.addAll(0, listOwner)
        }
    }

    /**
     * Runs off the UI thread. initData, sort and the allListData snapshot all happen under one
     * lock, so a search never copies a half-built list. Exceptions from sort are swallowed, which
     * leaves listData in initData order or only partly sorted.
     */
    fun sortData() {
        doAsync {
            synchronized(this@NewGroupMemberListActivity) {
                initData()
                try {
                    sort()
                } catch (e: Throwable) {
                }

                allListData.clear()
                allListData.addAll(listData)
            }
            runOnUiThread {
                // Owners and managers with friends in the group first fetch the friends' last-seen
                // data. Each branch, including a failed query, dismisses the progress dialog and
                // calls init.
                if (friendList.isNotEmpty() && mGroup != null) {
                    if (mGroup!!.isOwnerOrManager(AppConfigManager.getInstance().username)) {
                        UserManager.getInstance().queryFriendsLastSeen(friendList)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .`as`(bindAutoDispose()).subscribe({
                                    iBaseActivity.dismissPGDialog()
                                    try {
                                        if (it.result.returnCode == 0) {
                                            if (it.userLastSeenInfoList.isNotEmpty()) {
                                                for (i in it.userLastSeenInfoList) {
                                                    UserManager.getInstance().friendLastSeenDataHashMap[i.username] = UserLastSeenData(i)
                                                }
                                            }
                                        }
                                    } catch (e: Throwable) {
                                    }
                                    init()
                                },
                                        {
                                            iBaseActivity.dismissPGDialog()
                                            init()
                                            it.printStackTrace()
                                        })
                    } else {
                        iBaseActivity.dismissPGDialog()
                        init()
                    }
                } else {
                    iBaseActivity.dismissPGDialog()
                    init()
                }
            }
        }
    }

    companion object {
    }
}
