/*
 * Backs the DLP access-limit screen by reading the current mode and the config's access-user name
 * list from the DLPManger singleton when it is constructed. prepareData resolves the stored names
 * into User objects for the view. Users picked in a selector screen come back through
 * onActivityResult and are appended to the list. saveData writes a list back into the shared
 * dlpInfo, and only in CONFIG_MODE. updateModeView picks one of four view states from the mode and
 * whether the list is empty.
 */
package app.im.modules.dlp

import android.app.Activity.RESULT_OK
import android.content.Intent
import ak.im.module.User
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log

class DlpLimitPresenter private constructor(
    val mView: DLPLimitView
) : DLPLimitController {

    // region data
    private val dlpManager = DLPManger.instance
    /**
     * The mode is read once, so a later change to DLPManger.instance.mCurrentMode does not affect
     * this presenter.
     */
    private val currentMode: DLPModeEnum = dlpManager.mCurrentMode

    /**
     * With no config extra info, both dlpInfo and the name list are null, and every check below
     * treats null the same as an empty list.
     */
    private var dlpInfo: DLPInfo? = dlpManager.mDLPConfigExtraInfo?.dlpInfo
    private var accessUserNameList = dlpInfo?.accessUserNameList
    // endregion

    override fun getMaxCount(): Int =
        if (currentMode == DLPModeEnum.CONFIG_MODE) Int.MAX_VALUE else accessUserNameList?.size ?: 0

    /**
     * Only a RESULT_OK result with request code 16 is handled; everything else is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) {
            /* do nothing */
        } else if (requestCode == 16) {
            handleActivityResultIntent(data)
        }
    }

    private fun handleActivityResultIntent(data: Intent?) {
        data?.let {
            val aimUserList = data.getStringArrayListExtra("aim_user_list")
            addSelectedUsers(aimUserList)
        }
    }

    /**
     * Names that UserManager cannot resolve are dropped. If the list is null or nothing resolves,
     * the selection is not refreshed and only the mode view is updated.
     */
    override fun prepareData() {
        accessUserNameList?.mapNotNull { userName -> UserManager.getInstance().getUserInfoByName(userName, false, false) }
            ?.toMutableList()
            ?.takeIf { it.isNotEmpty() }
            ?.let { refreshSelection(it) }
            ?: updateModeView()
    }

    override fun saveData(needSavedNameList: List<String>) {
        if (currentMode != DLPModeEnum.CONFIG_MODE) {
            Log.i("DLPLimitPresenterImpl", "VIEW_MODE do not save data")
            return
        }
        // Without a dlpInfo the save is logged and dropped.
        val dlpInfo = this.dlpInfo ?: run {
            Log.e("DLPLimitPresenterImpl", "dlp info should not be null")
            return
        }
        // An empty list is stored as null, which updateModeView treats the same as empty.
        dlpInfo.accessUserNameList = if (needSavedNameList.isEmpty()) null else needSavedNameList
    }

    /**
     * When DLPManger's group simple name resolves to a group, the group member picker opens;
     * otherwise the general user picker opens. Both get no count limit.
     */
    override fun startSelectUser(activity: IBaseActivity, forbiddenNameList: ArrayList<String>) {
        val group = GroupManager.getInstance().getGroupBySimpleName(DLPManger.instance.mGroupSimpleName)
        if (group != null) {
            GardeRexUtils.startSelectGroupMembers4DLP(
                activity,
                DLPManger.instance.mGroupSimpleName,
                forbiddenNameList,
                Int.MAX_VALUE
            )
        } else {
            GardeRexUtils.startSelectUserActivity(activity, forbiddenNameList, false, Int.MAX_VALUE, null)
        }
    }

    private fun addSelectedUsers(contacts: List<String>?) {
        contacts ?: return
        // Each id is cut at its first "@", so "alice@server" becomes "alice"; an id without "@" is
        // kept whole.
        val users = contacts.map { uid ->
            uid.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[0]
        }.map {
            UserManager.getInstance().getUserInfoByName(it, false, false)
        }
        val tempList: MutableList<User> = ArrayList()
        for (user in users) {
            if (user != null) {
                tempList.add(user)
            }
        }
        // Names are appended without checking, so a user who is already listed is added a second
        // time.
        if (accessUserNameList.isNullOrEmpty()) {
            accessUserNameList = ArrayList()
        }
        for (tempUser in tempList) {
            accessUserNameList?.add(tempUser.name)
        }

        // Only the newly picked users are passed to the view, not the whole list.
        refreshSelection(tempList)
    }

    private fun refreshSelection(list: List<User>) {
        mView.refreshSelectedUser(list)
        updateModeView()
    }

    /**
     * Only VIEW_MODE and CONFIG_MODE lead to a view call.
     */
    private fun updateModeView() {
        if (currentMode == DLPModeEnum.VIEW_MODE && accessUserNameList.isNullOrEmpty()) {
            mView.handleShowModeFullAccess()
        } else if (currentMode == DLPModeEnum.VIEW_MODE && !accessUserNameList.isNullOrEmpty()) {
            mView.handleShowModeLimitUser()
        } else if (currentMode == DLPModeEnum.CONFIG_MODE && accessUserNameList.isNullOrEmpty()) {
            mView.handleConfigModeFullAccess()
        } else if (currentMode == DLPModeEnum.CONFIG_MODE && !accessUserNameList.isNullOrEmpty()) {
            mView.handleConfigModeLimitUser()
        }
    }

    companion object {
        fun newInstance(view: DLPLimitView): DlpLimitPresenter = DlpLimitPresenter(view)
    }
}
