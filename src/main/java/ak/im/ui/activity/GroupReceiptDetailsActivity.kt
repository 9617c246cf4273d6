/*
 * Shows, for one group chat message, which members have read, burned or remotely destroyed it and
 * which have not. The message comes from MessageManager's temporary store and the group from the
 * "aim_group" extra. Each time the screen resumes, a background query fetches per-member statuses
 * from the server. The results are sorted into two member lists under the activity's lock, and the
 * two grids and count labels are redrawn on the main thread. A delete event reloads only
 * "never_burn" messages. The status receiver and event-bus subscription live between onStart and
 * onStop.
 */
package ak.im.ui.activity

import app.im.BroadcastActions
import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import im.ui.view.CustomTextView
import im.ui.view.GroupMemberGridAdapter
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.CipherDeleteEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.GridView
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import views.gone
import views.visible
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.HashMap

class GroupReceiptDetailsActivity : SwipeBackActivity() {
    private var intent: Intent? = null
    private var chatMessage: ChatMessage? = null
    private var group: Group? = null

    private var unreadCountView: TextView? = null
    private var readMoreView: TextView? = null
    private var unreadMoreView: TextView? = null
    private var readCountView: TextView? = null
    private var unreadGrid: GridView? = null
    private var readGrid: GridView? = null
    /**
     * Holds "on_destroy" when the message status is on_destroy, otherwise the message's destroy
     * field; updateViews has labels only for "on_destroy", "never_burn" and "burn_after_read".
     */
    private var destroyType: String? = null
    private  var hasUnreadUsers: Boolean = false
    private  var hasReadUsers: Boolean = false
    /**
     * Both lists are filled on an IO thread by queryReceipts and read on the main thread by
     * updateViews, so every access in those paths runs under synchronized on this activity.
     */
    private var unreadUsers : ArrayList<GroupUser>?=ArrayList<GroupUser>()
        private var readUsers : ArrayList<GroupUser>?=ArrayList<GroupUser>()
    /**
     * Keyed by username; this code only ever puts into it, so entries from earlier loads remain
     * alongside newer ones.
     */
    private var timestampMap : HashMap<String,Long> = HashMap()


    /**
     * Registered in onStart and unregistered in onStop, so status broadcasts are only seen while
     * the screen is started.
     */
    private val statusReceiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i("GroupReceiptDetailsActivity","receive action:$action")
            if(BroadcastActions.CIPHER_RECEIVE_MESSAGE_STATUS == action){
                    // getIntent() returns the latest intent set by onNewIntent. If the group can
                    // no longer be resolved, the screen shows a toast and closes.
                    group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
                    if(group == null){
                        Log.w("GroupReceiptDetailsActivity","group is null,return.")
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.group_expired))
                        finish()
                        return
                    }
                        Log.i("GroupReceiptDetailsActivity","refresh read list after receive action:$action")
            }
        }
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Android requires window features to be requested before any content is set, so this
            // call precedes setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.group_msg_details_layout)
            init()
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    private fun init(){
        intent = getIntent()
        unreadCountView = findViewById<View>(R.id.unread_msg_count_tv) as TextView
        unreadMoreView = findViewById<View>(R.id.unread_more_tv) as TextView
        readMoreView = findViewById<View>(R.id.read_more_tv) as TextView
        readCountView = findViewById<View>(R.id.read_msg_count_tv) as TextView

        findViewById<CustomTextView>(R.id.tv_title_back).apply {
            text = ResourceUtils.getString(context, R.string.group_msg_detail)
            setOnClickListener { this@GroupReceiptDetailsActivity.finish() }
        }
        unreadGrid = findViewById<View>(R.id.unread_msg_grid) as GridView
        readGrid = findViewById<View>(R.id.read_msg_grid) as GridView
        unreadGrid?.selector = ColorDrawable(Color.TRANSPARENT)
        readGrid?.selector = ColorDrawable(Color.TRANSPARENT)


        if(intent == null){
            Log.w("GroupReceiptDetailsActivity","intent is null")
        }else{
            // If no message is stored under this key, chatMessage stays null; destroyType then
            // stays null and queryReceipts skips the server query.
            chatMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"))
        }

        if(chatMessage != null) {
            // For example, a message with status "on_destroy" and destroy "burn_after_read" gets
            // "on_destroy", because the status check wins.
            destroyType = if("on_destroy" == chatMessage!!.status){
                "on_destroy"
            } else{
                chatMessage!!.destroy
            }

            if("burn_after_read" == destroyType){
                // Shows zero counts for burn messages before any receipts arrive.
                unreadCountView!!.text = ResourceUtils.getString(context, R.string.unburn_preson_counts, 0)
                readCountView!!.text = ResourceUtils.getString(context, R.string.burn_preson_counts, 0)
            }
        }
        unreadMoreView?.setOnClickListener { onUnreadMoreClick(it) }
        readMoreView!!.setOnClickListener { onReadMoreClick(it) }
       // The extra's group name is first converted to a simple name, then looked up. When the
       // lookup fails, the screen closes before any grid is drawn.
       group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
        if(group == null){
            Log.w("GroupReceiptDetailsActivity","group is null finish activity.")
            finish()
            return
        }
        // The lists are still empty at this point, so this first draw hides both sections; real
        // data comes from loadReceipts in onResume.
        updateViews()

    }

    /**
     * Does nothing while the unread list is empty. The full lists are not put in the intent;
     * updateViews stores them in GroupManager.
     */
    private fun onUnreadMoreClick(view:View){
        if(!hasUnreadUsers) return
        val intent = Intent(this,UserListActivity::class.java)
        if("burn_after_read" == destroyType) {
            intent.putExtra("purpose","display_unburn_member")
        }else{
            intent.putExtra("purpose","display_read_member")
        }
        // Unlike the read side, only the group is passed here, with no message key.
        intent.putExtra("aim_group",group!!.simpleName)
        startActivity(intent)
    }

    /**
     * Sends the message key as well as the group. The purpose depends on whether the message burns
     * after reading.
     */
    private fun onReadMoreClick(view:View){
        if(!hasReadUsers) return
        val intent = Intent(this,UserListActivity::class.java)
        if("burn_after_read" == destroyType) {
            intent.putExtra("purpose","display_burn_member")
        }else{
            intent.putExtra("purpose","display_unread_member")
        }
        intent.putExtra("msg_key",chatMessage!!.uniqueId)
        intent.putExtra("aim_group",group!!.simpleName)
        startActivity(intent)
    }
    private fun updateViews(){
        // These flags gate the two "more" clicks.
        hasUnreadUsers = (unreadUsers!!.size > 0)
        hasReadUsers = (readUsers!!.size > 0)

        GroupManager.getInstance().setUnreadMembers(unreadUsers)
        GroupManager.getInstance().setReadMembers(readUsers)
        // At most 8 members per grid. With 13 unread, the grid shows the first 8 and the label
        // still says 13. The items are copied into new lists because a subList view would become
        // invalid once queryReceipts clears and refills the backing list.
        val unreadList = unreadUsers!!.subList(0,Math.min(unreadUsers!!.size,8))
        val readList = readUsers!!.subList(0,Math.min(readUsers!!.size,8))
        val unreadItems: MutableList<Any> = ArrayList(unreadList.size)
        val readItems: MutableList<Any> = ArrayList(readList.size)
        for(x in unreadList){
            unreadItems.add(x)
        }
        for (x in readList){
            readItems.add(x)
        }
        unreadGrid!!.adapter = GroupMemberGridAdapter(unreadItems,group)
        readGrid!!.adapter = GroupMemberGridAdapter(readItems,group)
       iBaseActivity.dismissPGDialog()

        // Picks the count format and "more" label for each side by destroy type. Each format takes
        // the member count as its single argument.
        if(destroyType != null) {
            val format1: String
            val format2: String
            val moreText1: String
            val moreText2: String
            when (destroyType) {
                "on_destroy" -> {
                    format1 = ResourceUtils.getString(context, R.string.undestroy_person_counts)
                    format2 = ResourceUtils.getString(context, R.string.destroy_person_counts)
                    moreText1 = ResourceUtils.getString(context, R.string.unread_more)
                    moreText2 = ResourceUtils.getString(context, R.string.read_more)
                }
                "never_burn" -> {
                    format1 = ResourceUtils.getString(context, R.string.unread_preson_counts)
                    format2 = ResourceUtils.getString(context, R.string.read_preson_counts)
                    moreText1 = ResourceUtils.getString(context, R.string.unread_more)
                    moreText2 = ResourceUtils.getString(context, R.string.read_more)
                }
                "burn_after_read" -> {
                    format1 = ResourceUtils.getString(context, R.string.unburn_preson_counts)
                    format2 = ResourceUtils.getString(context, R.string.burn_preson_counts)
                    moreText1 = ResourceUtils.getString(context, R.string.unburn_more)
                    moreText2 = ResourceUtils.getString(context, R.string.burn_more)

                }
                else -> {
                    // An unknown type leaves the labels and section visibility as they were,
                    // though the grids above were already replaced.
                    Log.w("GroupReceiptDetailsActivity", "other unknown,message type:${destroyType}")
                    return
                }
            }
            unreadMoreView?.text = moreText1
            readMoreView?.text = moreText2
            // An empty side hides its whole section, while its label is still set with a count of
            // 0.
            if (unreadUsers == null || unreadUsers!!.size == 0) {
                findViewById<View>(R.id.undo_layout).gone()
                unreadCountView?.text = String.format(format1, 0)
            } else {
                findViewById<View>(R.id.undo_layout).visible()
                unreadCountView?.text = String.format(format1, unreadUsers!!.size)
            }
            if (readUsers == null || readUsers!!.size == 0) {
                findViewById<View>(R.id.do_layout).gone()
                readCountView?.text = String.format(format2, 0)
            } else {
                findViewById<View>(R.id.do_layout).visible()
                readCountView?.text = String.format(format2, readUsers!!.size)
            }
        }
        // With no destroy type, the grids are filled but no labels change.
        if(destroyType == null){
            Log.w("GroupReceiptDetailsActivity", "other unknown,message type:${destroyType}")
        }
    }

    private fun loadReceipts() {
        val context = this
        // The string is only a placeholder passed through. The query runs on an IO thread and its
        // result is handled on the main thread, with the subscription bound through
        // bindAutoDispose. Errors go to onLoadError, which does nothing, so the screen keeps its
        // last lists.
        Flowable.just("query")
            .map { queryReceipts(context,it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
            .subscribe({onReceiptsLoaded(context,it)},{onLoadError(it)})
    }
    private fun queryReceipts(context: GroupReceiptDetailsActivity,it:String):String{
        var array: JSONArray? = null
        if(context.chatMessage != null && context.chatMessage!!.getUniqueId() != null && context.group != null && context.group!!.getSimpleName() != null){
            // Server status type: status "on_destroy" gives "remotedestroyed"; otherwise destroy
            // "burn_after_read" gives "destroyed"; anything else gives "read".
            val type = if("on_destroy" == context.chatMessage!!.status){
                "remotedestroyed"
            }else if("burn_after_read" == context.chatMessage!!.destroy ) "destroyed" else "read"
            array = MessageManager.getInstance()
                    .queryMsgStatusFromServer(context.group!!.simpleName, context.chatMessage!!.uniqueId, type)
        }else{
            Log.w("GroupReceiptDetailsActivity","some var is null give up do refresh")
        }
        // The lists are cleared only when the server answered. If the query was skipped or
        // returned null, the lists from the last load stay on screen. The refill holds the screen's
        // lock, as onReceiptsLoaded does, so two loads or a load and a redraw never overlap.
        if(array != null) synchronized(context) {
           context.readUsers?.clear()
            context.unreadUsers?.clear()
            try {
                for (i in 0 until array.size) {
                    // Each entry carries "username" and "status", with an optional "timestamp".
                    val obj = array[i] as JSONObject
                    val name = obj.getString("username")
                    val status = obj.getString("status")
                    if(obj.containsKey("timestamp")){
                        val timestamp = obj.getLongValue("timestamp")
                        // Only positive timestamps are kept. A later entry for the same username
                        // overwrites an earlier one.
                        if(timestamp> 0 ) context.timestampMap.put(name,timestamp)
                    }
                    // "unread", "undestroyed" and "unremotedestroyed" go to the unread side;
                    // "read", "destroyed" and "remotedestroyed" go to the read side. Any other
                    // status is ignored.
                    if("unread" == status || status =="undestroyed" || status == "unremotedestroyed"){
                        if(context.unreadUsers == null) context.unreadUsers = ArrayList()
                        val groupUser = context.group!!.getMemberByName(name)
                        // Names that are not members of the group, or whose member has no user,
                        // are skipped, so the counts include only resolvable members.
                        if(groupUser==null || groupUser.user == null){
                            Log.w("GroupReceiptDetailsActivity","group user is null,name:$name")
                            continue
                        }
                        context.unreadUsers?.add(groupUser)

                    }else if("read" == status || status == "destroyed" || status == "remotedestroyed") {
                        if(context.readUsers == null) context.readUsers = ArrayList()
                        val groupUser = context.group!!.getMemberByName(name)
                        if(groupUser==null || groupUser.user == null){
                            Log.w("GroupReceiptDetailsActivity","group user is null,name:$name")
                            continue
                        }
                        context.readUsers?.add(groupUser)
                    }
                }

            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        return it
    }
    /**
     * Runs on the main thread, even when the query was skipped. It stores the collected timestamps
     * in MessageManager under the message's unique id, then redraws under the same lock that
     * queryReceipts uses.
     */
    private fun onReceiptsLoaded(context: GroupReceiptDetailsActivity, it:String){
        synchronized(context) {
            MessageManager.getInstance().putMsgTimestampData(context.chatMessage!!.uniqueId,context.timestampMap)
            context.updateViews()
        }
    }

    private fun onLoadError(e: Throwable){

    }

    /**
     * Only "never_burn" messages are reloaded; for other types a delete event changes nothing
     * here.
     */
    private fun refreshView(){
        if("never_burn" == destroyType) {
            loadReceipts()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the timestamp data that onReceiptsLoaded stored for this screen.
        MessageManager.getInstance().clearMsgTimestampData()
    }

    /**
     * 事件针对当前消息或未带消息时，刷新阅读列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CipherDeleteEvent) {
        // Refreshes when the event carries no message, or carries the same unique id as the
        // message shown.
        val cm = event.message
        if (cm == null || (chatMessage != null && cm.uniqueId == chatMessage!!.uniqueId)) {
            refreshView()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Both the field and the activity's intent are replaced, so later getIntent() calls see
        // the new extras. init is not rerun, so chatMessage still refers to the first message.
        this.intent = intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Receipts are reloaded every time the screen returns to the foreground.
        loadReceipts()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction(BroadcastActions.CIPHER_RECEIVE_MESSAGE_STATUS)
        // The receiver and event bus are registered here and removed in onStop, so each start is
        // paired with one unregister.
        GardeRexUtils.registerNewReceiver(this, statusReceiver, filter)
        EventBusUtils.register(this)
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        EventBusUtils.unregister(this)
        super.onStop()
    }

}
