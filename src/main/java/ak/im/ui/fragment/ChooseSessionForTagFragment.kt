/*
 * Lets the user pick sessions, plus a few fixed filter entries, for a folder's included or
 * excluded list, using a filterable vertical list and a horizontal strip of chosen items.
 * `refreshData` runs on a background thread and fills `allList`, `bindShowList` and
 * `bindChoseList` from the host activity's current choices and the recent sessions. After that,
 * the UI thread wires the views and adapters over those same lists. Checking a row adds it to the
 * chosen strip, and closing a chip unchecks the matching row. Save hands `bindChoseList` and the
 * tag type back to the activity and switches fragments.
 */
package ak.im.ui.fragment

import app.im.R
import ak.im.module.ChatHisBean
import ak.im.module.SessionModelForTag
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.SessionManager
import ak.im.ui.activity.UserFolderBaseActivity
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.blocklist.LazyBaseFragment
import app.ui.adapter.SessionTagListAdapter
import com.asim.protobuf.Garderex
import views.gone
import views.visible
import io.reactivex.functions.Function
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChooseSessionForTagFragment : LazyBaseFragment() {
    var recyclerView: RecyclerView? = null
    var showListView: RecyclerView? = null
    var choseListView: RecyclerView? = null

    var showAdapter: SessionTagListAdapter? = null
    var choseAdapter: SessionTagListAdapter? = null

    /**
     * Unfiltered source list. The filter always rebuilds `bindShowList` from it, so `bindShowList`
     * positions shift as the text changes.
     */
    var allList = ArrayList<SessionModelForTag>()
    var bindShowList = ArrayList<SessionModelForTag>()
    /**
     * Holds the same `SessionModelForTag` objects as the show list. Setting `isCheck` on one
     * therefore shows in both adapters.
     */
    var bindChoseList = ArrayList<SessionModelForTag>()

    companion object {}

    override fun getViewStubLayoutResource(): Int {
        return R.layout.choose_session_for_tag_fragment
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        if (null == activity) {
            finishActivity()
            return
        }
        // Tag types 5 and 6 lead back and save to fragment 3, and any other type to 4. Types 7 and
        // 5 get the "included" title, others "excluded". For example, 5 gives fragment 3 with
        // "included", and 6 gives fragment 3 with "excluded".
        val tagType: Int = (activity as UserFolderBaseActivity).currentType
        val isCreateFolder = tagType == 6 || tagType == 5
        view?.findViewById<View>(R.id.btn_back)?.setOnClickListener {
            (activity as UserFolderBaseActivity).changeToCreateFragment(
                if (isCreateFolder) 3 else 4
            )
        }
        (activity as UserFolderBaseActivity).iBaseActivity.showPGDialog(ResourceUtils.getString(mContext, R.string.waiting))

        // The lists are filled off the main thread. The adapters are only created in `uiThread`,
        // so no adapter is bound while the lists are being filled.
        doAsync {
            refreshData(SessionManager.getInstance().recentSession)
            uiThread {
                (activity as UserFolderBaseActivity).iBaseActivity.dismissPGDialog()
                showListView = view?.findViewById(R.id.show_list_view)
                choseListView = view?.findViewById(R.id.select_list_view)
                view?.findViewById<EditText>(R.id.edit_filter)?.let {
                    it.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }

                        // Matching is case-sensitive (`ignoreCase` false). Empty text keeps every
                        // item in `allList`.
                        override fun afterTextChanged(s: Editable?) {
                            val tempList = ArrayList<SessionModelForTag>()
                            for (session in allList) {
                                if (session.name.contains(s.toString(), false)
                                    || s.toString().isEmpty()
                                ) {
                                    tempList.add(session)
                                }
                            }
                            bindShowList.clear()
                            bindShowList.addAll(tempList)
                            showAdapter?.notifyDataSetChanged()
                        }
                    })
                }
                showAdapter = SessionTagListAdapter(requireActivity(), bindShowList, 2)
                showListView?.adapter = showAdapter
                showListView?.layoutManager = LinearLayoutManager(context)
                // `i` is a position in the current, possibly filtered, `bindShowList`. The
                // callback returns "" because the adapter expects a String result.
                showAdapter?.setCheckFunction { i: Int, checked: Boolean, _: String ->
                    val folderSession = bindShowList[i]
                    folderSession.isCheck = checked
                    if (checked) {
                        bindChoseList.add(folderSession)
                    } else {
                        bindChoseList.remove(folderSession)
                    }
                    if (bindChoseList.isEmpty()) {
                        choseListView?.gone()
                    } else {
                        choseAdapter?.notifyDataSetChanged()
                        choseListView?.visible()
                    }
                    ""
                }

                choseAdapter = SessionTagListAdapter(requireActivity(), bindChoseList, 1)
                choseListView?.adapter = choseAdapter
                choseListView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Items pre-selected in `refreshData` make this list non-empty, so the strip
                // starts visible in that case.
                if (bindChoseList.isEmpty()) {
                    choseListView?.gone()
                }
                // Runs on the UI thread; i is re-checked against the current size before any
                // item is removed.
                choseAdapter?.setCloseFunction { i: Int ->
                    run {
                        val bindChoseListSize = bindChoseList.size
                        if (bindChoseListSize > i) {
                            val folderSession = bindChoseList[i]
                            // `indexOf` gives -1 when the filter hides the item. The bounds check
                            // below then skips the uncheck.
                            val index = bindShowList.indexOf(folderSession)
                            //先找到需要改变勾选状态的index更新对应isCheck勾选状态
                            if (index >= 0 && bindShowList.size > index) {
                                bindShowList[index].isCheck = false
                            }
                            // Removal comes after the lookup so that `i` still points at the item
                            // being closed.
                            bindChoseList.removeAt(i)
                            run {
                                showAdapter?.notifyItemChanged(index)
                                if (bindChoseList.isEmpty()) {
                                    choseListView?.gone()
                                } else {
                                    choseAdapter?.notifyItemRemoved(i)
                                    choseListView?.visible()
                                }
                            }
                        }
                    }
                    ""
                }
                // Passes the live `bindChoseList` to the activity together with the tag type.
                view?.findViewById<View>(R.id.btn_save)?.setOnClickListener {
                    (activity as UserFolderBaseActivity).freshData(bindChoseList, tagType)
                    (activity as UserFolderBaseActivity).changeToCreateFragment(
                        if (isCreateFolder) 3 else 4
                    )
                }
                view?.findViewById<TextView>(R.id.text_title)?.let {
                    it.text = ResourceUtils.getString(
                        context,
                        if (tagType == 7 || tagType == 5) R.string.lng_session_folder_included else R.string.lng_session_folder_excluded
                    )
                }

            }

        }
    }

    /**
     * Must run while attached to a `UserFolderBaseActivity`. Selection is decided by session id:
     * any entry whose id is in `choseSet` starts checked and is also added to `bindChoseList`.
     */
    fun refreshData(list: List<ChatHisBean>) {
        val choseSet = hashSetOf<String>()
        val activity = activity as UserFolderBaseActivity
        activity.choseData().forEach {
            choseSet.add(it.sessionId)
        }
        allList.clear()
        val tagType = activity.currentType
        // Used for the fixed filter entries only. The `!!` throws if the activity returns no model
        // for one of these ids. The "" result is ignored.
        val toTagModel = Function<String, String> { sessionId ->
            val sessionModelForTag = activity.initSessionModelForTag(sessionId)!!
            sessionModelForTag.isCheck = choseSet.contains(sessionModelForTag.sessionId)
            allList.add(sessionModelForTag)
            if(sessionModelForTag.isCheck) {
                bindChoseList.add(sessionModelForTag)
            }
            ""
        }
        // Types 5 and 7 get single, group and, when bots are supported, bot entries. Other types
        // get no-push and read entries. So `allList` starts with 2 or 3 fixed items.
        if(tagType == 5 || tagType == 7) {
            toTagModel.apply (Garderex.FolderFilterType.FolderFilterTypeSingleChat.name)
            toTagModel.apply (Garderex.FolderFilterType.FolderFilterTypeGroupChat.name)
            if(AppConfigManager.isSupportBot()) {
                toTagModel.apply (Garderex.FolderFilterType.FolderFilterTypeBotChat.name)
            }
        } else {
            toTagModel.apply (Garderex.FolderFilterType.FolderFilterTypeNoPush.name)
            toTagModel.apply (Garderex.FolderFilterType.FolderFilterTypeReaded.name)
        }
        // The first fixed entry gets title marker 1. `titleType` makes sure only the first
        // accepted recent session gets marker 2. For example, type 5 with bots gives items 0–2 as
        // fixed entries, with item 3 carrying `showTitle` 2.
        allList[0].showTitle = 1
        var titleType = 1
        list.forEach {
            //chatHis.with通常情况不为null
            if (it.with != null && it.with.isNotEmpty()) {
                // A session is skipped when no session is found for it, when its chat type is
                // "feedback", or when it is the customerservice JID.
                val aKSession = SessionManager.getInstance().getAKSession(it.with)
                //跳过取不到的会话、反馈会话和客服会话
                if (aKSession != null && (aKSession.chatType != "feedback")
                    && (StringUtils.getJidByName("customerservice") != it.with)
                ) {
                    val sessionModelForTag =
                        activity.initSessionModelForTag(
                            aKSession.sessionId
                        )
                    // Unlike the fixed entries, a null model here is skipped rather than thrown
                    // on.
                    if(sessionModelForTag != null) {
                        sessionModelForTag.isCheck = choseSet.contains(aKSession.sessionId)
                        if (titleType == 1) {
                            titleType = 2
                            sessionModelForTag.showTitle = 2
                        }
                        allList.add(
                            sessionModelForTag
                        )
                        if (sessionModelForTag.isCheck) {
                            bindChoseList.add(sessionModelForTag)
                        }
                    }
                }
            }
        }
        // The show list starts as a full copy of `allList`, which matches what an empty filter
        // would produce.
        bindShowList.addAll(allList)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
