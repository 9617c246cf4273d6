/*
 * Shows the form for creating or editing a user folder: a name input, a list of chats to include,
 * a list of chats to exclude and a submit button. When the view is inflated, the folder data is
 * loaded on a background thread through the host UserFolderBaseActivity. Then, on the UI thread,
 * the buttons are wired, both adapters are bound to the activity's includeList and excludeList,
 * and titles are chosen by mode. The activity owns all the data, and this fragment hands
 * navigation and submit back to it. refreshUI and refreshTipsUi read the lists again on each call,
 * but they only affect views once the UI-thread block has bound them.
 */
package ak.im.ui.fragment

import app.im.R
import ak.im.module.UserFolderItem
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.UserFolderBaseActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blocklist.LazyBaseFragment
import app.event.ToastEvents
import app.resources.DensityUtil
import app.ui.adapter.SessionTagListAdapter
import views.ViewUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CreateUserFolderFragment:LazyBaseFragment() {
    /**
     * 限制列表最大高度
     * 当列表高度超过最大高度的时候就限制列表高度
     * */

    private fun limitIncludeListHeight(maxHeightPix: Int) {
        // Called from a posted runnable so that measuredHeight comes from a finished layout pass.
        // It only ever lowers the height: at 3x density the cap is 399 px, so a list measured at
        // 600 px becomes 399 px, while a list at 200 px keeps its own height.
        includeListView?.apply {
            val currentHeight = measuredHeight
            if (currentHeight > maxHeightPix){
                layoutParams.height = maxHeightPix

                requestLayout()
            }
        }
    }

    /**
     * Same rule as the include list, applied to the exclude list.
     */
    private fun limitExcludeListHeight(maxHeightPix: Int) {
        excludeListView?.apply {
            val currentHeight = measuredHeight
            if (currentHeight > maxHeightPix){
                layoutParams.height = maxHeightPix

                requestLayout()
            }
        }
    }



    var recyclerView:RecyclerView?=null
    var folderItem:UserFolderItem?=null

    /**
     * Hint texts under each list, whose wording is set by refreshTipsUi.
     */
    var tipsInclude:TextView?=null
    var tipsExclude:TextView?=null

    /**
     * Both adapters hold the activity's own list objects, not copies made here.
     */
    var includeAdapter:SessionTagListAdapter?=null
    var excludeAdapter:SessionTagListAdapter?=null


    //包含会话列表
    var includeListView:RecyclerView?=null

    //排除列表
    var excludeListView:RecyclerView?=null
    var editText:EditText?=null

    companion object {


    }
    override fun getViewStubLayoutResource(): Int {
        return R.layout.create_user_folder_fragment
    }

    override fun onCreateViewAfterViewStubInflated(contentView: View?) {
        // initFolderData runs off the main thread, and the uiThread block runs only after it
        // returns, so the lists and currentInput are filled before anything is bound.
        doAsync {
            (activity as UserFolderBaseActivity).initFolderData()
            uiThread {
                // currentType 3: creating a new folder, otherwise editing an existing one
                val isCreate = (activity as UserFolderBaseActivity).currentType == 3
                contentView?.findViewById<View>(R.id.btn_back)?.setOnClickListener {
                    onBackClicked(it)
                }
                contentView?.findViewById<View>(R.id.btn_add_chat)?.setOnClickListener {
                    onAddChatClicked(it)
                }
                contentView?.findViewById<View>(R.id.btn_exclude_chat)?.setOnClickListener {
                    onExcludeChatClicked(it)
                }
                contentView?.findViewById<TextView>(R.id.btn_submit)?.apply {
                    // The button label follows the mode, using the create label when isCreate is
                    // true and the edit label otherwise.
                    text = ResourceUtils.getString(context, if (isCreate) { R.string.lng_session_folder_create_confirm } else { R.string.lng_session_folder_edit_confirm })
                    setOnClickListener {
                        onSubmitClicked(this, isCreate,it)
                    }
                }
                editText = contentView?.findViewById(R.id.text_input)
                // The text is prefilled before the watcher is attached, so this setText does not
                // run FolderNameWatcher.
                editText?.setText((activity as UserFolderBaseActivity).currentInput)
                editText?.addTextChangedListener(FolderNameWatcher(this@CreateUserFolderFragment))
                contentView?.findViewById<TextView>(R.id.text_title)?.text =
                    ResourceUtils.getString(context, if (isCreate) {
                        R.string.lng_session_folder_create
                    } else {
                        R.string.lng_session_folder_edit
                    })
                includeListView = contentView?.findViewById(R.id.include_list_view)
                excludeListView = contentView?.findViewById(R.id.exclude_list_view)
                includeAdapter=SessionTagListAdapter(requireActivity(),(activity as UserFolderBaseActivity).includeList,0)
                includeListView?.adapter=includeAdapter
                includeListView?.layoutManager=LinearLayoutManager(context)
                excludeAdapter=SessionTagListAdapter(requireActivity(),(activity as UserFolderBaseActivity).excludeList,0)
                excludeListView?.adapter=excludeAdapter
                excludeListView?.layoutManager=LinearLayoutManager(context)
                editText = contentView?.findViewById(R.id.text_input)
                // Runs after both adapters are set, so the posted height checks measure filled
                // lists.
                refreshUI()
                tipsInclude=contentView?.findViewById(R.id.txt_tips_include)
                tipsExclude=contentView?.findViewById(R.id.txt_tips_exclude)
                // Must come after tipsInclude and tipsExclude are bound; otherwise the safe calls
                // would leave both hints unset.
                refreshTipsUi()
            }

        }
    }

    private fun onBackClicked(view:View?){
        activity?.finish()
    }
    /**
     * Asks the activity to switch to a chooser fragment, passing 5 in create mode (currentType 3)
     * and 7 otherwise.
     */
    private fun onAddChatClicked(view: View?){
        if(activity is UserFolderBaseActivity){
            (activity as UserFolderBaseActivity).changeChoseFragment(if((activity as UserFolderBaseActivity).currentType==3){
                5
            }else{
                7
            })
        }
    }
    /**
     * Works like onAddChatClicked for the exclude list, passing 6 in create mode and 8 otherwise.
     */
    private fun onExcludeChatClicked(view: View?){
        if(activity is UserFolderBaseActivity){
            (activity as UserFolderBaseActivity).changeChoseFragment(if((activity as UserFolderBaseActivity).currentType==3){
                6
            }else{
                8
            })
        }
    }
    /**
     * In off-server mode a dialog is shown and nothing is validated. Otherwise checkDate must pass
     * before the activity creates or edits the folder.
     */
    private fun onSubmitClicked(submitView: TextView,isCreate:Boolean,view: View?){
        if(AppConfigManager.getInstance().isOffServerModel){
            GardeRexUtils.showServerOffDialog(submitView.context)
            return
        }
        if(checkDate()){
            if(isCreate){
                (activity as UserFolderBaseActivity).createUserFolder()
            }else{
                (activity as UserFolderBaseActivity).editeUserFolder()
            }
        }
    }

    /**
     * Each hint switches between an add-only prompt when its list is empty and an add-or-delete
     * prompt when it has entries.
     */
    fun refreshTipsUi(){
        tipsInclude?.text = ResourceUtils.getString(mContext,if((activity as UserFolderBaseActivity).includeList.isEmpty()){
            R.string.lng_session_folder_addto_included
        }else{
            R.string.lng_session_folder_addto_deletefrom_included
        })
        tipsExclude?.text = ResourceUtils.getString(mContext,if((activity as UserFolderBaseActivity).excludeList.isEmpty()){
            R.string.lng_session_folder_addto_excluded
        }else{
            R.string.lng_session_folder_addto_deletefrom_excluded
        })
    }

    /**
     * The name is checked first and the include list second, and only the first failure shows a
     * toast. With an empty name and an empty include list, only the name toast appears. The
     * exclude list may be empty.
     */
    fun checkDate():Boolean{
        if(editText?.text==null||editText?.text?.isEmpty()==true){
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(mContext,R.string.lng_session_folder_create_invalid_name)))
            return false
        }
        if((activity as UserFolderBaseActivity).includeList.isNullOrEmpty()){
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(mContext,R.string.lng_session_folder_create_invalid_include)))
            return false
        }
        return true
    }


    fun refreshUI(){
        //添加或者排除列表的限制高度
        val maxHeight = DensityUtil.dipToPx(context, 133f)
        // An empty list is set to gone so it takes no space, while a non-empty one is made visible
        // before its height is checked.
        if ((activity as UserFolderBaseActivity).includeList.isEmpty()){
            includeListView?.let { ViewUtils.gone(it) }
        }else{
            includeListView?.let { ViewUtils.visible(it) }
            // Posting defers the check until after the visibility change has been laid out.
            includeListView?.post {
                limitIncludeListHeight(maxHeight)
            }
        }
        if ((activity as UserFolderBaseActivity).excludeList.isEmpty()){
            excludeListView?.let { ViewUtils.gone(it) }
        }else{
            excludeListView?.let { ViewUtils.visible(it) }
            excludeListView?.post {
                limitExcludeListHeight(maxHeight)
            }
        }
    }

}
