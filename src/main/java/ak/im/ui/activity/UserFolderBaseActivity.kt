/*
 * Hosts the screens for creating, editing and reordering user chat folders, and for choosing which
 * folders contain one chat session. onCreate reads the "purpose" extra into currentType and the
 * "with" extra into folderId, then shows one of two fragments; later calls swap in other
 * fragments. Shared state lives in public vars: userFolderItem is the working copy of a folder,
 * includeList and excludeList hold the chosen rules, and tagList, belongList and seesion_ID hold
 * the folder-membership state. initFolderData has to run before freshData, because freshData
 * dereferences userFolderItem. For the membership flow, initManagerSessionData has to fill tagList
 * and belongList before changeBelong() compares them. Each request sent to AppConfigManager shows
 * a progress dialog, dismisses it on success or error, and finishes the activity when returnCode
 * is 0; otherwise it posts a toast event.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout
import app.blocklist.LazyBaseFragment
import app.event.SessionFoldersChangedEvent
import app.event.ToastEvents
import app.im.R
import ak.im.module.ChatHisBean
import ak.im.module.SessionModelForTag
import ak.im.module.TempUserFolderItem
import ak.im.module.UserFolderItem
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.BotManager
import ak.im.sdk.manager.ChannelManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.fragment.ChooseSessionForTagFragment
import ak.im.ui.fragment.CreateUserFolderFragment
import ak.im.ui.fragment.ManagerSessionTagFragment
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Garderex
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Nothing is written to or read from savedInstanceState. All state is rebuilt from intent extras
 * and AppConfigManager.userFolderMap.
 */
class UserFolderBaseActivity : SwipeBackActivity() {
    /**
     * Looked up in onCreate and only assigned there.
     */
    var fragmentView: FrameLayout? = null
    /**
     * Holds only the fragment created in onCreate. changeChoseFragment and changeToCreateFragment
     * replace the container without updating it, so the event handler's cast can fail and then
     * does nothing.
     */
    var fragment: LazyBaseFragment? = null
    /**
     * Working copy of the folder being created or edited. It stays null until initFolderData fills
     * it. freshData and initUserItemByModel rewrite its type and session sets, and
     * createUserFolder sends it as is.
     */
    var userFolderItem: UserFolderItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_session_tag_activity)
        // Paired with the unregister in onDestroy. Without it SessionFoldersChangedEvent is never delivered.
        EventBusUtils.register(this)
        // A missing extra defaults to 3, which is neither 1 nor 2 and so opens the create/edit
        // page. Values 5 and 7 make choseData and freshData work on includeList; any other value
        // works on excludeList.
        currentType = intent.getIntExtra("purpose", 3)
        // An empty id makes initFolderData start a new folder instead of copying a stored one.
        folderId = intent.getStringExtra("with") ?: ""
        fragmentView = findViewById(R.id.fragment_container)
        // types 1 and 2 open the folder management page, all others the create/edit page
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, if (currentType == 1 || currentType == 2) {
            // apply stores the new instance in fragment before the transaction commits, so the
            // event handler can reach it.
            ManagerSessionTagFragment().apply {
                this@UserFolderBaseActivity.fragment = this
            }
        } else CreateUserFolderFragment().apply { this@UserFolderBaseActivity.fragment = this })
                .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops events from reaching a destroyed activity.
        EventBusUtils.unregister(this)
    }

    fun closeFragment() {

    }

    /**
     * Runs on the main thread. Only purpose 2 refreshes, so purpose 1 ignores folder changes. The
     * safe cast makes the refresh a no-op if the stored fragment is not the management one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SessionFoldersChangedEvent) {
        if (currentType == 2) {
            (fragment as? ManagerSessionTagFragment)?.refreshData()
        }
    }

    /**
     * currentType is set before the swap, so choseData returns the list for the new mode. For
     * example, 5 or 7 selects includeList and any other value selects excludeList.
     */
    fun changeChoseFragment(currentType: Int) {
        this.currentType = currentType
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ChooseSessionForTagFragment()).commit()
    }

    /**
     * Seeded from userFolderItem.showName by initFolderData, and only on the first load when both
     * lists are empty.
     */
    var currentInput: String = ""

    /**
     * Updates currentType first, as changeChoseFragment does, then shows a fresh create page.
     */
    fun changeToCreateFragment(currentType: Int) {
        this.currentType = currentType
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, CreateUserFolderFragment()).commit()
    }

    /**
     * The progress dialog is dismissed in both the success and the error consumer, so it cannot
     * stay open after the request ends.
     */
    fun createUserFolder() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(this@UserFolderBaseActivity, R.string.waiting))
        // The work is subscribed on the io scheduler and observed on the main thread, so the
        // dialog, finish and toast calls run on the UI thread.
        AppConfigManager.getInstance().createUserFolder(userFolderItem).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe(Consumer {
            this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
            // On a non-zero returnCode the server's description is shown and the page stays open,
            // so the user can retry.
            if (it.returnCode == 0) {
                this@UserFolderBaseActivity.finish()
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(it.description))
            }
        }, Consumer {
            this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
            EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(this@UserFolderBaseActivity))
        })
    }

    fun changeBelong(folderIds: HashSet<String>) {
        val updateData = arrayListOf<TempUserFolderItem>()
        if (belongList.isEmpty()) {
            if (folderIds.isEmpty()) {
                return
            }
            folderIds.forEach {
                val tempUserFolderItem = TempUserFolderItem()
                tempUserFolderItem.folderID = folderId
                tempUserFolderItem.addIncludedSession = hashSetOf(seesion_ID)
                updateData.add(tempUserFolderItem)
            }
        } else {
            if (folderIds.isEmpty()) {
                belongList.forEach {
                    val tempUserFolderItem = TempUserFolderItem()
                    tempUserFolderItem.folderID = folderId
                    tempUserFolderItem.addExcludedSession = hashSetOf(seesion_ID)
                    updateData.add(tempUserFolderItem)
                }
            } else {
                val tempBelongList = HashSet(belongList)
                tempBelongList.removeAll(folderIds)
                if (tempBelongList.isNotEmpty()) {
                    tempBelongList.forEach {
                        val userFolderItem = AppConfigManager.getInstance().userFolderMap[it]
                        if (userFolderItem != null) {
                            val tempUserFolderItem = TempUserFolderItem()
                            tempUserFolderItem.folderID = folderId
                            if (userFolderItem.addIncludedSession?.isNotEmpty() == true) {
                                if (userFolderItem.addIncludedSession!!.contains(seesion_ID)) {
                                    tempUserFolderItem.delIncludedSession == hashSetOf(seesion_ID)
                                }
                            }
                            tempUserFolderItem.addExcludedSession = hashSetOf(seesion_ID)
                            updateData.add(tempUserFolderItem)
                        }
                    }
                }
                val tempBelongList2 = HashSet(folderIds)
                tempBelongList2.removeAll(belongList)
                if (tempBelongList2.isNotEmpty()) {
                    tempBelongList2.forEach {
                        val userFolderItem = AppConfigManager.getInstance().userFolderMap[it]
                        if (userFolderItem != null) {
                            val tempUserFolderItem = TempUserFolderItem()
                            tempUserFolderItem.folderID = folderId


                            if (userFolderItem.addExcludedSession?.isNotEmpty() == true) {
                                if (userFolderItem.addExcludedSession!!.contains(seesion_ID)) {
                                    tempUserFolderItem.delExcludedSession == hashSetOf(seesion_ID)
                                }
                            }
                            tempUserFolderItem.addIncludedSession = hashSetOf(seesion_ID)
                            updateData.add(tempUserFolderItem)
                        }
                    }
                }
            }
        }

    }

    /**
     * 用于子界面更新主界面数据
     */
    fun freshData(data: ArrayList<SessionModelForTag>, type: Int) {
        // Types 5 and 7 replace includeList, and any other type replaces excludeList. Then the
        // side just chosen wins any overlap: a session id present in both lists is removed from
        // the other list.
        val isInclude = type == 5 || type == 7
        if (isInclude) {
            includeList.clear()
            includeList.addAll(data)
        } else {
            excludeList.clear()
            excludeList.addAll(data)
        }
        // Example: include is [A,B] and exclude is [B,C]. freshData([A,B], 5) leaves include as
        // [A,B] and exclude as [C]. With type 3 and data [B,C], include becomes [A] instead.
        if (includeList.isNotEmpty() && excludeList.isNotEmpty()) {
            if (isInclude) {
                val includeIds = includeList.map { it.sessionId }.toHashSet()
                val list = excludeList.filterTo(ArrayList()) { !includeIds.contains(it.sessionId) }
                // The list is replaced with a new ArrayList, not filtered in place. A reference
                // obtained earlier from choseData keeps the old contents.
                excludeList = list
            } else {
                val excludeIds = excludeList.map { it.sessionId }.toHashSet()
                val list = includeList.filterTo(ArrayList()) { !excludeIds.contains(it.sessionId) }
                includeList = list
            }
        }
        if (includeList.isNotEmpty()) {
            // userFolderItem must already be set by initFolderData; the non-null assertion throws
            // otherwise. The sets for this side are rebuilt entirely from includeList.
            initUserItemByModel(userFolderItem!!, includeList, true)
        } else {
            // An empty side clears both its type set and its session set, so the folder ends up
            // with no rules on that side.
            userFolderItem?.includedTypes?.clear()
            userFolderItem?.addIncludedSession?.clear()
        }
        if (excludeList.isNotEmpty()) {
            initUserItemByModel(userFolderItem!!, excludeList, false)
        } else {
            userFolderItem?.excludedTypes?.clear()
            userFolderItem?.addExcludedSession?.clear()
        }
    }

    /**
     * Sends only the difference between the stored folder, userFolderMap[folderId], and
     * userFolderItem. If either is missing, nothing happens and no dialog is shown. The diff is
     * built on a background thread through doAsync, and the request is started back on the UI
     * thread.
     */
    fun editeUserFolder() {
        val old = AppConfigManager.getInstance().userFolderMap[folderId]
        if (old != null && userFolderItem != null) {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(this@UserFolderBaseActivity, R.string.waiting))
            doAsync {
                val tempUserFolderItem = TempUserFolderItem()
                tempUserFolderItem.folderID = old.folderID
                // The name is sent only when it changed. An unchanged name leaves the field unset
                // in the update.
                if (old.name != userFolderItem!!.name) {
                    tempUserFolderItem.name = userFolderItem!!.name
                }
                // Type filters are sent whole each time, not as a diff.
                tempUserFolderItem.includedTypes = userFolderItem!!.includedTypes
                tempUserFolderItem.excludedTypes = userFolderItem!!.excludedTypes
                // When both old and new have explicit sessions, add = new minus old and del = old
                // minus new. For example, old {A,B} and new {B,C} give add {C} and del {A}. If the
                // new set is empty, all old ids are deleted. If the old set is empty, the new set
                // is sent as the additions.
                if (old.addIncludedSession != null && old.addIncludedSession!!.isNotEmpty()) {
                    if (userFolderItem!!.addIncludedSession?.isNotEmpty() == true) {
                        val addSessions = HashSet(userFolderItem!!.addIncludedSession!!)
                        addSessions.removeAll(old.addIncludedSession!!)
                        tempUserFolderItem.addIncludedSession = addSessions
                        val delSessions = HashSet(old.addIncludedSession!!)
                        delSessions.removeAll(userFolderItem!!.addIncludedSession!!)
                        tempUserFolderItem.delIncludedSession = delSessions
                    } else {
                        tempUserFolderItem.delIncludedSession = old.addIncludedSession
                    }
                } else {
                    tempUserFolderItem.addIncludedSession = userFolderItem!!.addIncludedSession
                }
                // Same add/del rule as above, applied to the excluded sessions.
                if (old.addExcludedSession != null && old.addExcludedSession!!.isNotEmpty()) {
                    if (userFolderItem!!.addExcludedSession?.isNotEmpty() == true) {
                        val addSessions = HashSet(userFolderItem!!.addExcludedSession!!)
                        addSessions.removeAll(old.addExcludedSession!!)
                        tempUserFolderItem.addExcludedSession = addSessions
                        val delSessions = HashSet(old.addExcludedSession!!)
                        delSessions.removeAll(userFolderItem!!.addExcludedSession!!)
                        tempUserFolderItem.delExcludedSession = delSessions
                    } else {
                        tempUserFolderItem.delExcludedSession = old.addExcludedSession
                    }
                } else {
                    tempUserFolderItem.addExcludedSession = userFolderItem!!.addExcludedSession
                }
                // Logs the stored copy, the edited copy and the computed diff, for tracing what
                // was sent.
                Log.i(TAG, "old is ${JSON.toJSONString(old)}")
                Log.i(TAG, "new is ${JSON.toJSONString(userFolderItem)}")
                Log.i(TAG, "temp:${JSON.toJSONString(tempUserFolderItem)}")
                uiThread {
                    // Same result handling as createUserFolder. The error path also passes the
                    // throwable to GardeRexUtils.logException.
                    AppConfigManager.getInstance().modUserFolder(tempUserFolderItem).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe(Consumer {
                        this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
                        if (it.returnCode == 0) {
                            this@UserFolderBaseActivity.finish()
                        } else {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(it.description))
                        }
                    }, Consumer {
                        this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
                        GardeRexUtils.logException(it)
                        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(this@UserFolderBaseActivity))
                    })
                }
            }
        }
    }

    /**
     * Key into AppConfigManager.userFolderMap, taken from the "with" extra.
     */
    var folderId = ""
    /**
     * Session being assigned to folders. It is set only by initManagerSessionData in purpose 1,
     * from session_data.
     */
    var seesion_ID = ""
    /**
     * Folder ids that contained seesion_ID when the screen loaded. changeBelong() compares the
     * user's choices against this set.
     */
    var belongList = hashSetOf<String>()

    /**
     * This is the inverse of initSessionModelForTag. A tag whose sessionId equals one of the five
     * FolderFilterType names becomes that filter's number. Any other tag is treated as a real
     * session id. The item's sets for the chosen side are replaced, not merged. For example, tags
     * "FolderFilterTypeGroupChat" and "s1" with isInclude true give includedTypes
     * {GroupChat.number} and addIncludedSession {"s1"}.
     */
    fun initUserItemByModel(item: UserFolderItem, tags: List<SessionModelForTag>, isInclude: Boolean) {
        val typeList = hashSetOf<Int>()
        val sessionIds = hashSetOf<String>()
        tags.forEach {
            when (it.sessionId) {
                Garderex.FolderFilterType.FolderFilterTypeSingleChat.name -> {
                    typeList.add(Garderex.FolderFilterType.FolderFilterTypeSingleChat.number)
                }
                Garderex.FolderFilterType.FolderFilterTypeGroupChat.name -> {
                    typeList.add(Garderex.FolderFilterType.FolderFilterTypeGroupChat.number)
                }
                Garderex.FolderFilterType.FolderFilterTypeNoPush.name -> {
                    typeList.add(Garderex.FolderFilterType.FolderFilterTypeNoPush.number)
                }
                Garderex.FolderFilterType.FolderFilterTypeReaded.name -> {
                    typeList.add(Garderex.FolderFilterType.FolderFilterTypeReaded.number)
                }
                Garderex.FolderFilterType.FolderFilterTypeBotChat.name -> {
                    typeList.add(Garderex.FolderFilterType.FolderFilterTypeBotChat.number)
                }
                else -> {
                    sessionIds.add(it.sessionId)
                }
            }
        }
        if (isInclude) {
            item.includedTypes = typeList
            item.addIncludedSession = sessionIds
        } else {
            item.excludedTypes = typeList
            item.addExcludedSession = sessionIds
        }
    }

    /**
     * Does nothing if userFolderMap is empty, leaving tagList unchanged. In purpose 1 it parses
     * the session_data extra as a ChatHisBean and recomputes isBelong for each non-main folder. It
     * sets that flag on the folder objects taken from map.values.
     */
    fun initManagerSessionData() {
        val map = AppConfigManager.getInstance().userFolderMap
        if (map.isNotEmpty()) {
            val folders = map.values
            if (currentType == 1) {
                belongList.clear()
                val json = intent.getStringExtra("session_data")
                Log.debug(TAG, "json:$json")
                val bean = JSON.parseObject(json, ChatHisBean::class.java)
                // An empty session_id falls back to an id generated from bean.with.
                seesion_ID = if (bean.session_id.isNullOrEmpty()) {
                    SessionManager.getInstance().generateSessionID(bean.with)
                } else {
                    bean.session_id
                }
                folders.forEach { folder ->
                    if (!folder.isMain) {
                        folder.isBelong = GardeRexUtils.belongUserFolder(folder, bean)
                        // belongList is cleared and refilled here, so it always reflects the
                        // current membership check.
                        if (folder.isBelong) {
                            belongList.add(folder.folderID)
                        }
                    }
                }
            }
            // The main folder is never listed. In purposes other than 1, isBelong is not
            // recalculated here.
            tagList.clear()
            tagList.addAll(folders.filter { !it.isMain })
            // Sorted by ascending order. The sort is stable, so folders with equal order keep the
            // map's iteration order.
            tagList.sortWith { o1, o2 ->
                o1.order.compareTo(o2.order)
            }

        }
    }

    /**
     * 1 and 2 show folder management, 5 and 7 edit the include rules, and every other value edits
     * the exclude rules.
     */
    var currentType = 3
    var excludeList = arrayListOf<SessionModelForTag>()
    var includeList = arrayListOf<SessionModelForTag>()
    var tagList = arrayListOf<UserFolderItem>()

    /**
     * Builds userFolderItem once; later calls keep the existing one. A missing stored folder
     * returns early and leaves userFolderItem null. An empty folderId starts a new
     * UserFolderItem("").
     */
    fun initFolderData() {
        if (userFolderItem == null) {
            if (folderId.isNotEmpty()) {
                val old = AppConfigManager.getInstance().userFolderMap[folderId]
                if (old == null) {
                    return
                }
                // The JSON round trip makes an independent copy. editeUserFolder compares the
                // stored entry against this copy, so edits must not touch the stored entry.
                userFolderItem = JSON.parseObject(JSON.toJSONString(old), UserFolderItem::class.java)
                Log.i(TAG, "userFolderItem:$old")

            } else {
                userFolderItem = UserFolderItem("")
            }
        }
        if (userFolderItem == null) {
            return
        }
        // The lists are filled only on the first load. Later calls do not overwrite selections
        // already passed in through freshData.
        if (includeList.isEmpty() && excludeList.isEmpty()) {
            currentInput = userFolderItem!!.showName
            val tempInclude = arrayListOf<SessionModelForTag>()
            userFolderItem!!.includedTypes?.forEach {
                // Stored type numbers go back to enum names, so initSessionModelForTag can build
                // the fixed filter entries.
                val bean = initSessionModelForTag(Garderex.FolderFilterType.valueOf(it).name)

                if (bean != null) {
                    tempInclude.add(bean)

                }
            }
            val tempExclude = arrayListOf<SessionModelForTag>()
            userFolderItem!!.excludedTypes?.forEach {
                val bean = initSessionModelForTag(Garderex.FolderFilterType.valueOf(it).name)
                if (bean != null) {
                    tempExclude.add(bean)
                }
            }

            // A stored session id that initSessionModelForTag cannot resolve is left out of the
            // list. Once freshData rebuilds that side from the lists, the id disappears from
            // userFolderItem, and editeUserFolder sends it as deleted.
            userFolderItem!!.addIncludedSession?.forEach {
                val bean = initSessionModelForTag(it)
                if (bean != null) {
                    tempInclude.add(bean)

                }
            }
            userFolderItem!!.addExcludedSession?.forEach {
                val bean = initSessionModelForTag(it)
                if (bean != null) {

                    tempExclude.add(bean)
                }
            }

            includeList.addAll(tempInclude)
            excludeList.addAll(tempExclude)

        }

    }

    /**
     * Returns the live list, not a copy. Callers see later in-place changes but not a list
     * reassigned by freshData.
     */
    fun choseData(): ArrayList<SessionModelForTag> {
        return when (currentType) {
            5 -> {
                includeList
            }
            7 -> {
                includeList
            }
            else -> {
                excludeList
            }
        }
    }

    /**
     * The five filter names map to fixed entries whose sessionId is the enum name, matching what
     * initUserItemByModel expects. Any other id is looked up as a session and described by its
     * chat type. Returns null when the session is unknown, its user, channel, group or bot lookup
     * fails, or its chatType is not one listed here.
     */
    fun initSessionModelForTag(sessionId: String): SessionModelForTag? {
        return when (sessionId) {
            Garderex.FolderFilterType.FolderFilterTypeSingleChat.name -> {
                SessionModelForTag(Garderex.FolderFilterType.FolderFilterTypeSingleChat.name, "tag_contacts", "contacts", ResourceUtils.getString(this@UserFolderBaseActivity, R.string.lng_session_folder_chat_type_contacts), R.drawable.tag_default_contacts_sv, "")
            }
            Garderex.FolderFilterType.FolderFilterTypeGroupChat.name -> {
                SessionModelForTag(Garderex.FolderFilterType.FolderFilterTypeGroupChat.name, "tag_groups", "groups", ResourceUtils.getString(this@UserFolderBaseActivity, R.string.lng_session_folder_chat_type_groups), R.drawable.tag_default_group_sv, "")
            }
            Garderex.FolderFilterType.FolderFilterTypeNoPush.name,
            -> {
                SessionModelForTag(Garderex.FolderFilterType.FolderFilterTypeNoPush.name, "tag_push", "push", ResourceUtils.getString(this@UserFolderBaseActivity, R.string.lng_session_folder_chat_type_muted), R.drawable.tag_default_no_push_sv, "")
            }

            Garderex.FolderFilterType.FolderFilterTypeReaded.name -> {
                SessionModelForTag(Garderex.FolderFilterType.FolderFilterTypeReaded.name, "tag_read", "read", ResourceUtils.getString(this@UserFolderBaseActivity, R.string.lng_session_folder_chat_type_readed), R.drawable.tag_default_read_sv, "")
            }
            Garderex.FolderFilterType.FolderFilterTypeBotChat.name -> {
                SessionModelForTag(Garderex.FolderFilterType.FolderFilterTypeBotChat.name, "tag_bots", "bots", ResourceUtils.getString(this@UserFolderBaseActivity, R.string.lng_session_folder_chat_type_bots), R.drawable.tag_default_bots_sv, "")
            }
            else -> {
                val akSession = SessionManager.getInstance().getAKSessionBySessionId(sessionId)
                if (akSession == null) {
                    Log.i(TAG, "akSession is null,$sessionId")
                    null
                } else {
                    // Only the part before the first "@" is used as the lookup key. For example,
                    // "bob@host" becomes "bob", and an id without "@" is used whole.
                    val with = akSession.with.split("@")[0]
                    when (akSession.chatType) {
                        "single" -> {
                            // A single chat with the current user's own name is shown as the cloud
                            // entry, with fixed text and icon.
                            if (UserManager.getInstance().userMe.name == with) {
                                SessionModelForTag(sessionId, akSession.chatType, akSession.with, ResourceUtils.getString(this@UserFolderBaseActivity, R.string.ak_cloud), R.drawable.private_cloud, "")
                            } else {

                                val user = UserManager.getInstance().getUserIncontacters(with)
                                if (user != null) {
                                    var icon: Int
                                    // Gender only selects the fallback icon. The avatar URL is
                                    // passed separately and becomes "" when getRealUrl returns
                                    // null.
                                    when (user.gender) {
                                        "Male" -> {
                                            icon = GlideImageManager.getInstance().maleDefaultIcon
                                        }

                                        "Female" -> {
                                            icon = GlideImageManager.getInstance().femaleDefaultIcon
                                        }
                                        else -> {
                                            icon = GlideImageManager.getInstance().userDefaultIcon
                                        }

                                    }
                                    SessionModelForTag(sessionId, akSession.chatType, akSession.with, user.nickName, icon, GlideImageManager.getInstance().getRealUrl(user.headImgThumb) ?: "")
                                } else {
                                    Log.i(TAG, "name is null,$with")
                                    null
                                }
                            }
                        }
                        "feedback" -> {
                            // Feedback and notification sessions need no lookup and always produce
                            // a fixed entry.
                            SessionModelForTag(sessionId, akSession.chatType, akSession.with, "Feedback", R.drawable.feedback_icon_user, "")
                        }
                        "channel" -> {
                            val channel = ChannelManager.getSingleton().getChannelByName(with)
                            if (channel != null) {
                                SessionModelForTag(sessionId, akSession.chatType, akSession.with, channel.nick, R.drawable.ic_default_channel, "")
                            } else {
                                null
                            }
                        }
                        "group" -> {
                            val group = GroupManager.getInstance().getGroupBySimpleName(with)
                            if (group != null) {
                                Log.i(TAG, "g url is ${group.avatarUrl}")
                                SessionModelForTag(sessionId, akSession.chatType, akSession.with, group.nickName, GlideImageManager.getInstance().groupDefaultIcon, GlideImageManager.getInstance().getRealUrl(group.avatarUrl)
                                        ?: "")
                            } else {
                                null
                            }
                        }
                        "bot" -> {
                            val bot = BotManager.getSingleton().getBotByName(with)
                            if (bot != null) {
                                // Custom bots get a different fallback icon than other bots. The
                                // avatar URL still comes from avatarKey.
                                val icon = if (bot.isCustom) {
                                    R.drawable.ai_bot_head
                                } else {
                                    R.drawable.ic_default_bot
                                }
                                SessionModelForTag(sessionId, akSession.chatType, akSession.with, bot.nick, icon, GlideImageManager.getInstance().getRealUrl(bot.avatarKey)
                                        ?: "")
                            } else {
                                null
                            }
                        }
                        "session_type_notification" -> {
                            SessionModelForTag(sessionId, akSession.chatType, akSession.with, ResourceUtils.getString(this@UserFolderBaseActivity, R.string.user_notify), R.drawable.ic_session_notice, "")
                        }
                        else -> {
                            null
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the folders in the list's current order. The result handling matches createUserFolder.
     */
    fun orderUserFolder(list: ArrayList<UserFolderItem>) {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(this@UserFolderBaseActivity, R.string.waiting))
        AppConfigManager.getInstance().orderUserFolder(list).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe(Consumer {
            this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
            if (it.returnCode == 0) {
                this@UserFolderBaseActivity.finish()
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(it.description))
            }
        }, Consumer {
            this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
            EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(this@UserFolderBaseActivity))
        })
    }

    /**
     * Reads the isBelong flags in tagList, as set by initManagerSessionData and any later changes,
     * and compares them with belongList. It then sends one update per affected folder. If nothing
     * changed, it finishes without sending a request.
     */
    fun changeBelong() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting))
        doAsync {
            val updateData = arrayListOf<TempUserFolderItem>()
            val folderIds = hashSetOf<String>()
            tagList.forEach {
                if (it.isBelong) {
                    folderIds.add(it.folderID)
                }
            }
            Log.i(TAG, "folderIds:${folderIds}")
            // A snapshot of belongList for the comparison below.
            val currentFolderIds = belongList.toSet()
            Log.i(TAG, "currentFolderIds:$currentFolderIds")
            // If the session was in no folder before, each chosen folder gets an explicit include.
            // If no folder is chosen now, each previous folder gets an explicit exclude. Otherwise
            // only the differences are sent.
            if (currentFolderIds.isEmpty() && folderIds.isNotEmpty()) {
                folderIds.forEach {
                    val tempUserFolderItem = TempUserFolderItem()
                    tempUserFolderItem.folderID = it
                    tempUserFolderItem.addIncludedSession = hashSetOf(seesion_ID)
                    updateData.add(tempUserFolderItem)

                }
            } else if (currentFolderIds.isNotEmpty() && folderIds.isEmpty()) {
                currentFolderIds.forEach {
                    val tempUserFolderItem = TempUserFolderItem()
                    tempUserFolderItem.folderID = it
                    tempUserFolderItem.addExcludedSession = hashSetOf(seesion_ID)
                    updateData.add(tempUserFolderItem)
                }
            } else {
                // Example: belongList {F1,F2} and chosen {F2,F3} give toRemove {F1} and toadd
                // {F3}. If both sets are empty, both results are empty, updateData stays empty,
                // and the activity just finishes.
                val (toRemove, toadd) = diffSets(currentFolderIds, folderIds)
                Log.i(TAG, "toRemove:${toRemove}")
                Log.i(TAG, "toadd:${toadd}")
                toRemove.forEach {
                    // Folders that are no longer in userFolderMap are skipped.
                    val us = AppConfigManager.getInstance().userFolderMap[it]
                    if (us != null) {
                        val tempUserFolderItem = TempUserFolderItem()
                        tempUserFolderItem.folderID = it
                        // An explicit include of the session is deleted before the exclude is
                        // added. The exclude is added even when the session matched only through a
                        // type filter, so the folder stops matching it either way.
                        if (us.addIncludedSession?.contains(seesion_ID) == true) {
                            tempUserFolderItem.delIncludedSession = hashSetOf(seesion_ID)
                        }
                        tempUserFolderItem.addExcludedSession = hashSetOf(seesion_ID)
                        updateData.add(tempUserFolderItem)
                    }


                }
                toadd.forEach {
                    val us = AppConfigManager.getInstance().userFolderMap[it]
                    if (us != null) {
                        val tempUserFolderItem = TempUserFolderItem()
                        tempUserFolderItem.folderID = it
                        // Mirrors the removal case: an explicit exclude is deleted and an explicit
                        // include is added.
                        if (us.addExcludedSession?.contains(seesion_ID) == true) {
                            tempUserFolderItem.delExcludedSession = hashSetOf(seesion_ID)
                        }
                        tempUserFolderItem.addIncludedSession = hashSetOf(seesion_ID)
                        updateData.add(tempUserFolderItem)
                    }

                }

            }
            // The request and the dialog dismissal are moved to the UI thread. With an empty
            // updateData, the dialog is dismissed and the activity finishes without a request.
            runOnUiThread {
                if (updateData.isNotEmpty()) {
                    Log.i(TAG, "updateData:${JSON.toJSONString(updateData)}")
                    AppConfigManager.getInstance().modUserFolders(updateData).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe(Consumer {
                        this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
                        if (it.returnCode == 0) {
                            this@UserFolderBaseActivity.finish()
                        } else {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(it.description))
                        }
                    }, Consumer {
                        this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
                        GardeRexUtils.logException(it)
                        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(context))
                    })
                } else {
                    this@UserFolderBaseActivity.getIBaseActivity().dismissPGDialog()
                    this@UserFolderBaseActivity.finish()
                }
            }
        }

    }

    /**
     * Returns (a minus b, b minus a). For example, a {F1,F2} and b {F2,F3} give ({F1}, {F3}).
     */
    private fun diffSets(a: Set<String>, b: Set<String>): Pair<Set<String>, Set<String>> {
        // 使用 subtract 找出 a 中有但 b 中没有的元素
        val aNotInB = a subtract b
        // 同样，找出 b 中有但 a 中没有的元素
        val bNotInA = b subtract a

        return Pair(aNotInB, bNotInA)
    }

    companion object {
        /**
         * Log tag used by every Log call in this class.
         */
        val TAG = "CreateSessionTagActivity"

        /**
         * Evaluated once when the class initialises its companion, so it keeps the username from
         * that moment.
         */
        val KEY = TAG + AppConfigManager.getInstance().username
    }
}
