/*
 * Shows one box member passed in the "member" extra and lets the user deregister that member or
 * add them as a friend. onCreate fills the labels from the member and chooses which action rows
 * appear. The delete row opens a confirm dialog whose positive button calls the "cancel" member
 * API through RxJava; the result either opens the success screen or shows the failed dialog, and
 * both routes post a BoxRefreshEvent and finish. Because this activity also subscribes to that
 * event, a BoxRefreshEvent from elsewhere closes it too. Add-friend fetches the user off the main
 * thread into u, which onActivityResult later reads.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import ak.im.module.BoxBean
import ak.im.module.BoxTalkMember
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.UserManager
import im.ui.view.CustomTextView
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.retrofit.BoxTalkManagerAPI
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.event.BoxRefreshEvent
import app.event.UserChangedEvent
import views.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import java.util.HashMap

class BoxTalkManageDetailActivity : BoxTalkManagerBaseActivity() {
    /**
     * Set once in onCreate; the UserChangedEvent handler compares incoming users against its
     * username.
     */
    var member: BoxTalkMember? = null
    /**
     * Stranger stored by onAddFriendClicked after a successful lookup; onActivityResult passes it
     * on, so it is null if no lookup has succeeded yet.
     */
    var u: User? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 50 with RESULT_OK is handled; the extras supply the verify text and a
        // jid that is only logged, while the request itself is built from u.
        if (resultCode == Activity.RESULT_OK && requestCode == 50) {
            val verify = data?.getStringExtra("ver_tips_key")
            val jid = data?.getStringExtra("aim_user")
            Log.i(TAG, "modify user key,jid:$jid")
            // The request is sent only when recording the notice returns an id other than -1, and
            // an empty or null verify text is passed as null.
            if (NoticeManager.getInstance().newAddFriendRequestNotice(u) != -1L) {
                GardeRexUtils.addUser(u, if (verify.isNullOrEmpty()) null else verify, true)
            } else {
                Log.d(TAG, "The database did not write data")
            }
        }
    }

    companion object {
        val TAG: String = this.javaClass.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_detail)
        EventBusUtils.register(this)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener { onBackClicked(it) }
        // The !! throws if the launching intent carries no member, so every caller must put one
        // under "member".
        val member = intent.getParcelableExtra<BoxTalkMember>("member")!!
        this.member = member
        findViewById<CustomTextView>(R.id.name).setText(member.nickname)
        findViewById<CustomTextView>(R.id.count).setText(member.akeyid)
        var time: String
        // creationdate is parsed as a long; any failure, such as a non-numeric value, leaves the
        // time label empty instead of crashing.
        try {
            val timeDate = member.creationdate
            time = DateUtils.formatDate(timeDate.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i("BoxTalkManageActivity", "time is error," + e.message)
            time = ""
        }

        findViewById<CustomTextView>(R.id.time).setText(time)

        val register_type = member.register_type
        // Maps the three known register_type values to fixed labels; any other value, including
        // null, falls through to the else label.
        var ways = when (register_type) {
            "sync" -> "系统同步"
            "app" -> "用户自行注册"
            "oss" -> "盒主添加"
            else -> "接口注册"
        }
        findViewById<CustomTextView>(R.id.way).setText(ways)

        // The listener is attached before the checks below, which may hide this row again for the
        // box master.
        findViewById<RelativeLayout>(R.id.delete).setOnClickListener { onDeleteClicked(member, it) }
        // The box master gets the master layout instead of a delete row; for anyone else the
        // add-friend row appears only when the member is not already a friend.
        if (member.username == AppConfigManager.getInstance().boxMasterName) {
            ViewUtils.gone(findViewById<RelativeLayout>(R.id.delete))
            ViewUtils.visible(findViewById<RelativeLayout>(R.id.masterLayout))
        } else if (!UserManager.getInstance().isMyFriend(member.username)) {
            ViewUtils.visible(findViewById<LinearLayout>(R.id.add_friend))
            findViewById<LinearLayout>(R.id.add_friend).setOnClickListener { onAddFriendClicked(member, it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxRefreshEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserChangedEvent) {
        val user = event.user
        if (user != null && member != null) {
            if (user.name == member!!.username) {
                ViewUtils.gone(findViewById<LinearLayout>(R.id.add_friend))
            }
        }
    }

    private fun onBackClicked(view: View?) {
        finish()
    }

    private fun onDeleteClicked(member: BoxTalkMember, view: View?) {
        showCancelDialog(member)
    }


    /**
     * Shows a progress dialog, then looks up the member by username on a background thread; the
     * dialog is dismissed on every path, including a missing result or a thrown error, and only a
     * found user is stored in u and passed to addFriendByUser on the UI thread.
     */
    private fun onAddFriendClicked(member: BoxTalkMember, view: View?) {
        getIBaseActivity().showPGDialog("")
        doAsync {
            try {
                val map = UserManager.getInstance().getStrangerFromServer(member.username)
                runOnUiThread { getIBaseActivity().dismissPGDialog() }
                if (map == null || !map.containsKey(member.username)) {
                    return@doAsync
                }
                u = map[member.username]
                runOnUiThread {
                    GardeRexUtils.addFriendByUser(
                        u,
                        getIBaseActivity()
                    )
                }
            } catch (e: Throwable) {
                runOnUiThread { getIBaseActivity().dismissPGDialog() }
                GardeRexUtils.logException(e)
            }
        }
    }

    /**
     * Created on the first call and reused afterwards; the title and message are set again on each
     * show.
     */
    var dialog: AKeyDialog? = null
    /**
     * 显示确定对话框
     */
    fun showCancelDialog(member: BoxTalkMember) {
        if (dialog == null) {
            dialog = AKeyDialog(this)
            // Because later calls reuse the dialog, the positive button keeps the member passed on
            // the first call.
            dialog?.setPositiveButton(
                ResourceUtils.getString(
                    context,
                    R.string.ca_revoke
                )
            ) { view -> onConfirmDelete(member, view) }
            dialog?.setNegativeButton(ResourceUtils.getString(context, R.string.cancel)) { view ->
                onCancelDialogClicked(view)
            }
        }
        dialog?.setTitle("注销盒子成员 " + member?.nickname)
        dialog?.setMessage("注销后该账号将无法使用，30 天后将永久删除账号。如需恢复，可在云匣后台管理系统操作")
        dialog?.show()
    }

    @SuppressLint("CheckResult")
    fun deleteMember(member: BoxTalkMember) {
        val params = HashMap<String, String>()
        params.put("username", member.username)
        GardeRexUtils.boxtalkBaseApi()
            .create(BoxTalkManagerAPI::class.java)
            .boxMemberManagerBase(
                AppConfigManager.getInstance().accessToken, "cancel", params
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bean -> onDeleteMemberResult(member, bean) },
                { e -> onDeleteMemberError(e) }
            )
    }


    private fun onDeleteMemberResult(member: BoxTalkMember, bean: BoxBean) {
        dialog?.dismiss()
        // return_code 0 means success: the success screen receives the nickname, the list is told
        // to reload, and this screen closes. Any other code shows the server's description
        // instead.
        if (bean.return_code == 0) {
            var intent = Intent(this@BoxTalkManageDetailActivity, BoxTalkDeleteSuccessActivity::class.java)
            intent.putExtra("name", member.nickname)
            startActivity(intent)
            EventBusUtils.sendEvent(BoxRefreshEvent())
            finish()
        } else {
            val description = bean.description
            showFailedDialog(description)
        }
    }

    private fun onDeleteMemberError(e: Throwable) {
        dialog?.dismiss()
        val errorMsg = e.message
        // A null or empty message and any message without "404" both show a toast; only a message
        // containing "404" gets the explanatory dialog.
        if (errorMsg == null || errorMsg.isEmpty()) {
            getIBaseActivity().showToast("注销失败")
        } else if (errorMsg.contains("404")) {
            val description = "云匣版本低"+ "，不支持注销账号，请联系客服升级云匣"
            showFailedDialog(description)
        } else {
            getIBaseActivity().showToast("注销失败")
        }
        e.printStackTrace()
    }

    private fun onConfirmDelete(member: BoxTalkMember, view: View?) {
        deleteMember(member)
    }

    private fun onCancelDialogClicked(view: View?) {
        dialog?.dismiss()
    }

    /**
     * Created lazily like dialog; confirming it also posts BoxRefreshEvent and finishes, so a
     * failed deletion still returns the user to a reloaded list.
     */
    var failedDialog: AKeyDialog? = null
    /**
     * 提示注销结果
     */
    fun showFailedDialog(description: String) {
        if (failedDialog == null) {
            failedDialog = AKeyDialog(this)
            failedDialog?.setPositiveButton(ResourceUtils.getString(context, R.string.know)
            ) { view -> onFailedDialogConfirmed(view) }
        }
        failedDialog?.setMessage(description)
        failedDialog?.setTitle(AKApplication.getAppName())
        failedDialog?.show()
    }

    private fun onFailedDialogConfirmed(view: View?) {
        failedDialog?.dismiss()
        EventBusUtils.sendEvent(BoxRefreshEvent())
        finish()
    }
}
