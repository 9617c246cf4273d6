/*
 * Shows the blocked-user list inside the privacy settings screen, lets the user block more people
 * picked in UserListActivity, and unblocks one person through a popup.
 * onCreateViewAfterViewStubInflated wires the buttons, registers the picker result handler and
 * calls refreshData. refreshData turns the block data from UserManager into User objects, and
 * setupUserList puts them into a new adapter. Blocking goes through a confirmation dialog and then
 * UserManager.blockUser; unblocking in moreFun uses cancelBlockUser and only edits the local list
 * when the version numbers line up. Each action first checks off-server mode, and the code casts
 * the host activity to PrivacySettingActivity.
 */
package app.blocklist

import app.im.R
import ak.im.module.BlockData
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.UserListActivity
import ak.im.ui.activity.settings.PrivacySettingActivity
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.ToastEvents
import rx.RxObserver
import ak.view.AKeyDialog
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Garderex
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.dip

class BlockedUsersFragment : LazyBaseFragment() {

    /**
     * Assigned in onCreateViewAfterViewStubInflated after the add button's listener is set; the
     * listener only reads it when clicked, which is after that assignment.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    var recyclerView: RecyclerView? = null
    /**
     * Copy taken in refreshData; moreFun compares its smallVersion with the server's version and
     * updates it after an unblock.
     */
    var blockData: BlockData? = null
    /**
     * Replaced on every setupUserList call; moreFun removes rows from its userList directly.
     */
    private var adapter: BlockedUserAdapter? = null

    companion object {}

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_block_member_list
    }


    /**
     * Sets up the back and add buttons, the picker result handler and the list, then loads the
     * data; the back button asks PrivacySettingActivity to close this fragment.
     */
    override fun onCreateViewAfterViewStubInflated(contentView: View?) {
        contentView?.findViewById<ImageView>(R.id.back)?.setOnClickListener {
            (activity as PrivacySettingActivity).closeFragment(this)
        }
        contentView?.findViewById<View>(R.id.btn_add)?.let { btn ->
            btn.setOnClickListener { _ ->
                if (AppConfigManager.getInstance().isOffServerModel) {
                    GardeRexUtils.showServerOffDialog(context)
                    return@setOnClickListener
                }
                val intent = Intent()

                intent.setClass(context, UserListActivity::class.java)
                // These two extras are passed as plain values; the picker's result comes back as
                // the "choose_data" string array read below.
                intent.putExtra("purpose", "block_users")
                intent.putExtra("select_a_group_from_more", true)
                resultLauncher.launch(intent)
            }
        }
        recyclerView = contentView?.findViewById(R.id.recycle_view)

        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val choose_data = it.data?.getStringArrayExtra("choose_data")
                // A cancelled or empty pick ends here, so no dialog and no request follow.
                if (choose_data == null || choose_data.isEmpty()) {
                    Log.i(TAG, "choose_data is null")
                    return@registerForActivityResult
                }
                // Checked again because the picker ran between the click and this result.
                if (AppConfigManager.getInstance().isOffServerModel) {
                    GardeRexUtils.showServerOffDialog(context)
                    return@registerForActivityResult
                }
                // The activity's iBaseActivity owns the progress dialog that is shown and
                // dismissed around the request.
                val dialogTitle = (activity as PrivacySettingActivity).iBaseActivity
                val aKeyDialog = AKeyDialog(context)
                aKeyDialog.setTitle(ResourceUtils.getString(context, R.string.lng_account_block_ask_title))
                aKeyDialog.setMessage(ResourceUtils.getString(context, R.string.lng_account_block_ask_subtitle))
                // The text set here goes with the option whose state is read later as
                // aKeyDialog.checked.
                aKeyDialog.setJournal(ResourceUtils.getString(context, R.string.lng_account_block_checkbox_title))
                aKeyDialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel)) { _ ->
                    dialogTitle.dismissPGDialog()
                    aKeyDialog.dismiss()
                }
                aKeyDialog.setPositiveButton(
                    ResourceUtils.getString(
                        context,
                        R.string.lng_account_block_profile
                    )
                ) { _ ->
                    aKeyDialog.dismiss()
                    (activity as PrivacySettingActivity).iBaseActivity.showPGDialog(" ")
                    Log.i(TAG, "choose_data is " + JSON.toJSONString(choose_data))
                    // The picked names are copied into a list because blockUser takes a list; the
                    // same list is reused below for the per-user screen settings.
                    val arrayList = arrayListOf<String>()
                    arrayList.addAll(choose_data)
                    UserManager.getInstance().blockUser(arrayList)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe({ response ->
                            (activity as PrivacySettingActivity).iBaseActivity.dismissPGDialog()
                            // A returnCode of 0 counts as success; any other code shows the
                            // server's description as a toast.
                            if (response.result.returnCode == 0) {
                                Log.i(TAG, JSON.toJSONString(blockData))

                                // optionally also hide the screen and file screen from each blocked user
                                if (aKeyDialog.checked) {
                                    // For each blocked name two separate requests are sent with
                                    // true, and both observers ignore their responses.
                                    arrayList.forEach { block ->
                                        val aKTools = AKTools
                                        aKTools.setIosScreen(block, true, bindAutoDispose(), object : RxObserver<Garderex.UserPublicSetResponse>() {
                                            override fun onNext(t: Garderex.UserPublicSetResponse) {
                                                // the response is not used
                                            }
                                        })
                                        aKTools.setIosFileScreen(block, true, bindAutoDispose(), object : RxObserver<Garderex.UserPublicSetResponse>() {
                                            override fun onNext(t: Garderex.UserPublicSetResponse) {
                                                // the response is not used
                                            }
                                        })
                                    }
                                }
                            } else {
                                Log.e(TAG, response.toString())
                                val description = response.result.description
                                postToast(description)
                            }
                        }, { e ->
                            (activity as PrivacySettingActivity).iBaseActivity.dismissPGDialog()
                            // On a transport error the exception is logged and a generic failure
                            // text is shown instead of a server description.
                            GardeRexUtils.logException(e)
                            postToast(ResourceUtils.getString(context, R.string.add_new_user_failure))
                        })
                }
                aKeyDialog.show()
            }
        }

        refreshData()

    }

    fun refreshData() {
        // Works on a copy, so edits in moreFun reach UserManager only through saveBlockData.
        blockData = UserManager.getInstance().blockData.copy()
        val array = arrayListOf<String>()
        val userList = arrayListOf<User>()
        if (blockData != null) {
            if (!blockData!!.data.isNullOrEmpty()) {
                // users known locally are shown directly, the rest are queried as strangers
                for (name in blockData!!.data) {
                    // Names with a local user are shown at once; a null result puts the name on
                    // the stranger query list.
                    val localUser = UserManager.getInstance().getLocalUserMe(name)
                    if (localUser != null) {
                        userList.add(localUser)
                        continue
                    }
                    array.add(name)
                }
            }
        }

        // Example: data [a, b, c] with only a known locally gives userList [a] and array [b, c];
        // the queried users are appended, so local users come first in the list.
        if (array.isNotEmpty()) {
            UserManager.getInstance().queryStrangerUser(array)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ it ->
                    userList.addAll(it)
                    setupUserList(userList)
                }, {
                    // On failure the list still shows the locally known users; the strangers are
                    // left out.
                    Log.e(
                        TAG,
                        "queryStrangerUser failed:" + it.message
                    )
                    setupUserList(userList)
                })
        } else {
            setupUserList(userList)
        }

    }

    /**
     * Despite its name the list holds both local and queried users; a new adapter and layout
     * manager are set each time.
     */
    private fun setupUserList(strangerUserList: ArrayList<User>) {
        adapter = BlockedUserAdapter(
            this@BlockedUsersFragment,
            strangerUserList
        )
        recyclerView?.apply {
            this.adapter = this@BlockedUsersFragment.adapter
            this.layoutManager = LinearLayoutManager(this.context)
        }

    }

    /**
     * The toast goes out as an EventBus event rather than being shown here.
     */
    private fun postToast(text: String) {
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(text))
    }

    /**
     * Opens a dialog with one added unblock button for the given user; position is the row index
     * captured now and used after the request succeeds.
     */
    fun moreFun(user: User, position: Int) {
        if (AppConfigManager.getInstance().isOffServerModel) {
            GardeRexUtils.showServerOffDialog(context)
            return
        }
        val dialog = Dialog(context)
        val view = layoutInflater.inflate(R.layout.new_user_info_dialog, null)
        val root = view.findViewById<LinearLayout>(R.id.root_view)
        val btnAdd = TextView(context)
        btnAdd.text =
            ResourceUtils.getString(context, R.string.lng_account_cancel_block_action)
        // The button fills the width and is 44 dp tall, converted to pixels for this context.
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            context.dip(44)
        )
        btnAdd.layoutParams = lp
        btnAdd.gravity = Gravity.CENTER
        btnAdd.setTextColor(ContextCompat.getColor(context, R.color.bonchat_text_black))
        btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        btnAdd.setOnClickListener {
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(context)
                return@setOnClickListener
            }
            val dialogTitle = (activity as PrivacySettingActivity).iBaseActivity
            dialogTitle.showPGDialog(" ")
            // The progress dialog is shown before the request and dismissed on both success and
            // error.
            UserManager.getInstance().cancelBlockUser(user.name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ response ->
                    dialogTitle.dismissPGDialog()
                    dialog.dismiss()
                    if (response.result.returnCode == 0) {
                        val userVersionCode = response.userVersionCode
                        Log.i(TAG, "userVersionCode:$userVersionCode" + ",local:" + blockData?.smallVersion)
                        // only apply the change locally when the server version directly follows the local one
                        blockData?.let {
                            // Example: local smallVersion 5 and server version 6 remove the row,
                            // store versions 6 and versioncode, drop the name and save a copy; a
                            // server version of 8 leaves the local data and list unchanged.
                            if (it.smallVersion == userVersionCode - 1) {
                                Log.i(TAG, "$position,${user.nickName}")
                                adapter?.let { groupMemberAdapter ->
                                    groupMemberAdapter.userList?.removeAt(position)
                                    groupMemberAdapter.notifyItemRemoved(position)
                                }
                                blockData!!.apply {
                                    this.smallVersion = userVersionCode
                                    this.bigVersion = response.versioncode
                                    this.data.remove(user.name)
                                    UserManager.getInstance().saveBlockData(blockData!!.copy())
                                }
                            }
                        }

                    } else {
                        // A non-zero returnCode closes both dialogs and shows the server's
                        // description.
                        showToast(response.result.description)
                    }
                }, { e ->
                    e.printStackTrace()
                    dialogTitle.dismissPGDialog()
                    // On a transport error the unblock dialog stays open and only the progress
                    // dialog is dismissed.
                    showToast(
                        ResourceUtils.getString(
                            context,
                            R.string.add_new_user_failure
                        )
                    )
                })
        }
        root.addView(btnAdd)
        // Both the cancel button and outBtn just close the dialog without a request.
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.outBtn).setOnClickListener {
            dialog.dismiss()

        }
        dialog.setContentView(view)
        dialog.show()
        val window = dialog.window
        // A transparent background and a full-screen window size leave the dialog's look to the
        // inflated layout.
        window!!.setBackgroundDrawableResource(R.color.transparent_absolute)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
