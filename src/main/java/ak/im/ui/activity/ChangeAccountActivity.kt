/*
 * The activity lists saved accounts from AppConfigManager, keeping only those with a stored
 * password, followed by one blank AccountInfo row. That list is held in currentAccount and shared
 * with AccountListAdapter, so any later removal must update both the list and the adapter. The
 * manager label and icon toggle the adapter's delete mode. showDeleteDialog asks for confirmation,
 * and onDeleteConfirmed then removes the account from the config and from the list. If the removed
 * account matches the signed-in user, it triggers a secure exit. onCreate also deletes, in the
 * background, the MediaStore entry for the backup file path.
 */
package ak.im.ui.activity

import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.AccountInfo
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import im.ui.view.CustomTextView
import im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.GardeRexUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.AccountListAdapter
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import java.util.ArrayList

class ChangeAccountActivity : SlideBaseActivity() {
    companion object {
        private fun onBackClicked(activity: ChangeAccountActivity, view: View) {
            activity.finish()
        }

        private fun onManagerClicked(activity: ChangeAccountActivity, view: View) {
            // The label toggles between the edit string and the complete string by comparing its
            // current text. Every click also calls setDelete on the adapter.
            if (activity.findViewById<CustomTextView>(R.id.manager).text == ResourceUtils.getString(activity.context, R.string.emoticon_add_edit)) {
                activity.findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(activity.context, R.string.complete)
            } else {
                activity.findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(activity.context, R.string.emoticon_add_edit)
            }
            activity.accountListAdapter?.setDelete()
        }

        private fun onManagerIconClicked(activity: ChangeAccountActivity, view: View) {
            // The icon is swapped for the text label, and the focus request is posted so it runs
            // after the visibility change has been applied.
            activity.gone(activity.findViewById(R.id.manager_i) as ImageView)
            activity.visible(activity.findViewById(R.id.manager) as CustomTextView)
            activity.accountListAdapter?.setDelete()
            activity.findViewById<CustomTextView>(R.id.manager).isFocusable = true
            activity.findViewById<CustomTextView>(R.id.manager).isSelected = true
            activity.findViewById<CustomTextView>(R.id.manager).post {
                requestManagerFocus(activity)
            }
        }

        private fun requestManagerFocus(activity: ChangeAccountActivity) {
            activity.findViewById<CustomTextView>(R.id.manager).requestFocus()
        }

        /**
         * The account is deleted from config, then removed from the backing list, then the adapter
         * is notified. The range change rebinds later rows with their shifted positions. Example:
         * with 4 rows and i = 1, the list shrinks to 3 and notifyItemRangeChanged(1, 2) follows.
         */
        private fun onDeleteConfirmed(accountInfo: AccountInfo, activity: ChangeAccountActivity, i: Int, view: View) {
            AppConfigManager.getInstance().deleteAccount(accountInfo)
            activity.currentAccount.removeAt(i)
            activity.accountListAdapter?.notifyItemRemoved(i)
            activity.accountListAdapter?.notifyItemRangeChanged(i, activity.currentAccount.size - i)
            activity.iBaseActivity.dismissAlertDialog()
            // The signed-in user's name is compared with the deleted account's unitId. On a match,
            // securityExit runs only after the row is removed and the dialog is dismissed.
            val account =UserManager.getInstance().userMe.name
            if (account==accountInfo.unitId) {
                GardeRexUtils.securityExit(activity,activity.iBaseActivity,false)
            }
        }

        private fun onDeleteCancelled(activity: ChangeAccountActivity, view: View) {
            activity.iBaseActivity.dismissAlertDialog()
        }
    }

    var currentAccount: ArrayList<AccountInfo> = arrayListOf()
    var accountListAdapter: AccountListAdapter? = null

    fun init() {
        // Requires accountInfos to have at least one entry. Its first entry's headUrl is
        // overwritten with the current user's thumbnail.
        AppConfigManager.getInstance().accountInfos[0].headUrl = UserManager.getInstance().userMe.headImgThumb
        currentAccount.clear()
        // Accounts without a saved password are collected first and then removed from the copy.
        // For example, with 3 config accounts and one having savePwdTag 0, currentAccount keeps 2,
        // and the blank row below makes 3 rows.
        var removeAccount = arrayListOf<AccountInfo>()
        currentAccount.addAll(AppConfigManager.getInstance().accountInfos)
        AppConfigManager.getInstance().accountInfos.forEach {
            Log.i("lwxcout", "" + it)
            if (it.savePwdTag == 0 || it.pwd.isNullOrEmpty()) {
                removeAccount.add(it)
            }
        }
        if (removeAccount.size > 0) currentAccount.removeAll(removeAccount)
        findViewById<CustomTextView>(R.id.back).setOnClickListener { view ->
            onBackClicked(this, view)
        }
        findViewById<CustomTextView>(R.id.manager).setOnClickListener { view ->
            onManagerClicked(this, view)
        }
        findViewById<ImageView>(R.id.manager_i).setOnClickListener { view ->
            onManagerIconClicked(this, view)
        }
        // The blank entry is appended after filtering, so it is always the last row and is never
        // removed by the password check.
        currentAccount.add(AccountInfo())
        accountListAdapter = AccountListAdapter(this, currentAccount)
        findViewById<RecyclerView>(R.id.list).adapter = accountListAdapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        // Adds a 1dp divider in the white_ee color, inset 63dp from the left.
        val itemDecoration = RecyclerViewItemDecoration(this, R.color.white_ee, dip(1))
        itemDecoration.setMarginLeft(dip(63))
        findViewById<RecyclerView>(R.id.list).addItemDecoration(itemDecoration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_account)
        init()
        // The MediaStore delete runs off the main thread. It matches rows whose DATA column equals
        // the backup file path and logs how many were removed.
        doAsync {
            var contentID = ContextBroadcaster.get().contentResolver
            var numImagesRemoved: Int = contentID.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", arrayOf(FileUtil.getNewAppVersionBkFilePath()))
            Log.i("lwxdelet1", "numImagesRemoved is " + numImagesRemoved)
        }
    }

    /**
     * i must be the row's current index in currentAccount, because the confirm handler uses it
     * directly for removeAt and the adapter notifications.
     */
    fun showDeleteDialog(i: Int, accountInfo: AccountInfo) {
        iBaseActivity.showAlertDialog((ResourceUtils.getString(context, R.string.account_delete_dialog)),
                { view ->
                    onDeleteConfirmed(accountInfo, this, i, view)
                },
                { view ->
                    onDeleteCancelled(this, view)
                })
    }
}
