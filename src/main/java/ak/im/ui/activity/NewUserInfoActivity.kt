/*
 * Shows the profile of the single user named by the "aim_user" intent extra, choosing a friend
 * layout or a stranger layout and then filling the details section that both share. init looks the
 * user up through UserManager, derives isFriend and mRole, creates the presenter and builds the
 * views. It runs again whenever a broadcast or a UserUpdateEvent reports a change to the same
 * user, so every setup method must cope with being repeated. Click handlers live in the companion
 * object and receive the activity as an argument; several of them send settings to the server
 * through Rx chains that run on the io scheduler, deliver on the main thread, are bound to the
 * activity lifecycle, and reset switches when the server refuses. EventBus registration lasts from
 * onCreate to onDestroy, while the broadcast receiver is registered only between onResume and
 * onPause.
 */
package ak.im.ui.activity

import ak.event.DefineXmppErrorException
import events.ActivityChangedEvent
import events.CallButtonEvent
import app.event.CopyVisibilityEvent
import app.event.FinishActivityEvent
import events.FriendOnlineEvent
import events.OnlineStatusEvent
import app.event.ShowPhoneChangedEvent
import events.StrangerQueryEvent
import app.event.ToastEvents
import app.event.AddFriendForbiddenEvent
import events.UserDeleteEvent
import events.UserScreenChangedEvent
import events.UserUpdateEvent
import app.im.ContextBroadcaster
import app.im.BroadcastActions
import app.im.R
import ak.im.module.Role
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.ClickGuard
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.P2pCallHelper
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import app.presenter.impl.UserInfoPresenterImpl
import app.task.AddNickNameTask
import ak.im.uitls.AKTools
import ak.smack.PushStatusStanza
import ak.view.AKSwitchBtn
import ak.view.AKeyDialog
import im.ui.view.CircleImageView
import im.ui.view.CustomTextView
import im.ui.view.EmojiconTextView
import views.ViewUtils
import contract.UserInfoView
import rx.RxObserver
import com.uber.autodispose.AutoDisposeConverter

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.asim.protobuf.Garderex

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter

class NewUserInfoActivity : OldActivity(), UserInfoView {


    /**
     * Three-state value set in onCreate from the force_for_group_manager extra: an extra of 1
     * gives true, 0 gives null, and -1 (extra absent) or any other number gives false. It is
     * passed unchanged to every refreshUserOnline call.
     */
    var force: Boolean? = null
    /**
     * True when the user's name was a contact key at the last init. It decides between
     * setupFriendView and setupStrangerView, and it gates the phone row and the online-status
     * refreshes.
     */
    var isFriend: Boolean = false
    /**
     * Null until init resolves it. Most methods dereference it with !!, so they may run only after
     * a successful init, which holds for every listener that init wires up.
     */
    var mUser: User? = null
    /**
     * The role found from the user's user_role_id. A StrangerQueryEvent result or a
     * CopyVisibilityEvent can replace it, and null hides the identification views.
     */
    var mRole: Role? = null
    /**
     * Raw jid taken from the intent. When it is empty, init finishes the activity before any view
     * is filled.
     */
    var mJid: String = ""
    /**
     * Group name from the intent, passed to the presenter when a stranger query is answered.
     */
    var mGroupName: String = ""
    var userInfoPresenterImpl: UserInfoPresenterImpl? = null
    /**
     * A canceled account, whose accountStatus equals the CANCELEDUSER enum name, hides the scroll
     * area, the edit button and the friend, chat and add-friend rows, and shows only the status
     * text and the delete entry. Any other status restores the rows that fit the friendship state
     * and hides the delete entry. The else branch leaves add_friend_layout alone for friends,
     * because setupFriendView has already hidden it.
     */
    private fun refreshAccountStatusView() {
        Log.i("NewUserInfoActivity", mUser!!.accountStatus)
        // Compares against the enum constant's name, so accountStatus must hold exactly that
        // spelling to count as canceled.
        if (Garderex.UserStatusType.CANCELEDUSER.name == mUser!!.accountStatus) {
            findViewById<CustomTextView>(R.id.user_status).visibility = View.VISIBLE
            ViewUtils.gone(findViewById(R.id.scroll_view))
            ViewUtils.gone(findViewById(R.id.edit_btn))
            ViewUtils.gone(findViewById<LinearLayout>(R.id.friend_layout))
            ViewUtils.gone(findViewById<LinearLayout>(R.id.chat_layout))
            ViewUtils.gone(findViewById<LinearLayout>(R.id.add_friend_layout))
            ViewUtils.visible(findViewById(R.id.delete_layout))

        } else {
            if (isFriend) {
                ViewUtils.visible(findViewById(R.id.scroll_view))
                ViewUtils.visible(findViewById(R.id.edit_btn))
                ViewUtils.visible(findViewById<LinearLayout>(R.id.friend_layout))
                ViewUtils.visible(findViewById<LinearLayout>(R.id.chat_layout))
            } else {
                ViewUtils.visible(findViewById<LinearLayout>(R.id.add_friend_layout))
            }
            findViewById<CustomTextView>(R.id.user_status).visibility = View.GONE
            ViewUtils.gone(findViewById(R.id.delete_layout))
        }
    }

    /**
     * Saves a remark through AddNickNameTask for the given jid. On success it copies the remark
     * into the activity's user, persists it, and announces the change both as a broadcast and as a
     * UserUpdateEvent. That event makes the activity re-run init, so the title picks up the new
     * remark.
     */
    class SaveRemarkTask(
        private val remark: String,
        private val activity: NewUserInfoActivity,
        context: Context,
        jid: String?
    ) : AddNickNameTask(context, jid, remark) {
        override fun onPostExecute(result: Boolean?) {
            // Only a true result changes state. A false result leaves the old remark in memory and
            // on screen.
            if (result!!) {
                if (activity.mUser != null) {
                    activity.mUser!!.remarkNickName = remark
                }
                UserManager.getInstance()
                    .saveOrUpdateUserInfoInDBWithWorker(activity.mUser)
                // The string tag is sent with the broadcast so receivers can tell that this
                // refresh came from a remark edit.
                ContextBroadcaster.sendRefreshUserInfo(activity.mUser, "REQCODE_MOD_NICKNAMEREMARK")
                // Posting this event triggers onEventMainThread(UserUpdateEvent) here, and that
                // handler rebuilds the screen.
                EventBusUtils.sendEvent(UserUpdateEvent(true, activity.mUser))
            }
        }
    }

    /**
     * Sends a subscription request for mJid, using the user's display name and the verification
     * tips returned by the previous screen. Any exception is caught and reported with the failure
     * toast, so the caller still goes on to close the activity.
     */
    private fun addUserToContacts(tips: String) {
        try {
            Log.i("NewUserInfoActivity", "adduser tips:$tips")
            UserManager.getInstance().createSubscriber(mJid, mUser!!.displayName, tips)
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, R.string.add_new_user))
        } catch (e: Exception) {
            e.printStackTrace()
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, R.string.add_new_user_failure))
        }
    }


    /**
     * Opens a single chat only when the jid is a key in the contact map. For any other jid it just
     * logs a warning and the tap has no visible effect.
     */
    private fun openChatIfContact(chatJid: String) {
        if (UserManager.getInstance().contactersContainsKey(chatJid)) {
            GardeRexUtils.startChatActivity(this, chatJid, null, "single", null)
        } else {
            Log.w("NewUserInfoActivity", "create chat with unknow name $chatJid")
        }
    }

    /**
     * Fills the friend-only views and wires their listeners. setOnClickListener replaces any
     * earlier listener, so running this again from init does not stack handlers. Title example: an
     * empty remark shows the nickname and hides mark_layout, while a remark such as "Work" shows
     * "Work" as the title and the nickname in mark_txt.
     */
    private fun setupFriendView() {
        ViewUtils.gone(findViewById<LinearLayout>(R.id.add_friend_layout))
        // Raw phone value placed here. refreshPhoneView, near the end of this method, overwrites
        // it with the formatted number.
        findViewById<CustomTextView>(R.id.phone_text).text = mUser?.phone
        findViewById<LinearLayout>(R.id.share_card_btn).setOnClickListener {
            onShareCardClick(
                this, it
            )
        }
        findViewById<LinearLayout>(R.id.file_layout).setOnClickListener {
            onFileLayoutClick(this, it)
        }
        // A null remark counts as empty, so a user without a remark falls into the nickname-only
        // branch.
        if ((mUser?.remarkNickName ?: "").isEmpty()) {
            findViewById<EmojiconTextView>(R.id.user_nickname_txt).text =
                mUser?.nickName
            ViewUtils.gone(findViewById(R.id.mark_layout))
        } else {
            ViewUtils.visible(findViewById<LinearLayout>(R.id.mark_layout))
            findViewById<EmojiconTextView>(R.id.user_nickname_txt).text =
                mUser?.remarkNickName ?: ""
            findViewById<CustomTextView>(R.id.mark_txt).text = mUser?.nickName
        }

        // The starting switch state mirrors the stored pushStatus. A tap goes through onMuteClick,
        // which reads the switch's new checked state and asks the server to apply it.
        findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
        findViewById<AKSwitchBtn>(R.id.mute_btn).setOnClickListener {
            onMuteClick(
                this, it
            )
        }
        // The read-screen row appears only when the app config enables it. setupDetailsView can
        // hide it again later when screenshots are supported.
        if (AppConfigManager.getInstance().isShowOnlyReadIcon) {
            ViewUtils.visible(findViewById(R.id.layout_ios_read_screen))
        } else {
            ViewUtils.gone(findViewById(R.id.layout_ios_read_screen))
        }
        // The two switches are linked. ios_screen_btn is checked when the user's name is in my
        // fFriendList, and ios_file_screen_btn is checked when the name is absent from my
        // fRFriendList. For example, a name in fFriendList turns the first switch on and disables
        // the second, so the second cannot be toggled on its own while the first is on.
        findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList)
        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
            isNotInRemoteFriendList
        )
        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = !isInFriendList
        findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setOnClickListener {
            onIosScreenClick(
                this, it
            )
        }
        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setOnClickListener {
            onIosFileScreenClick(
                this, it
            )
        }
        findViewById<LinearLayout>(R.id.call_btn).setOnClickListener {
            onCallClick(
                this, it
            )
        }
        // Visibility comes only from the global VoIP flag. The listener is attached regardless, so
        // it is ready if a later CallButtonEvent shows the button.
        refreshCallButton()
        findViewById<LinearLayout>(R.id.chat_btn).setOnClickListener {
            onChatClick(
                this, it
            )
        }
        findViewById<ImageView>(R.id.edit_btn).setOnClickListener { view ->
            onEditClick(
                this, view
            )
        }
        findViewById<FrameLayout>(R.id.more_btn).setOnClickListener {
            onMoreClick(
                this, it
            )
        }
        // Must run after isFriend is set. It returns early for strangers, so this call is the one
        // that formats the phone row.
        refreshPhoneView()
        val email = mUser?.emailAddress
        // A null or empty address hides the row. The text is still assigned so that a stale value
        // does not survive a re-run of init.
        if (email.isNullOrEmpty()) {
            ViewUtils.gone(findViewById(R.id.email_layout))
        } else {
            ViewUtils.visible(findViewById(R.id.email_layout))
        }
        findViewById<CustomTextView>(R.id.email_text).text = email
        refreshBlockStatus()
        // First online-status query for a friend. The stranger path passes false as the second
        // argument and the same force value.
        userInfoPresenterImpl?.refreshUserOnline(true, true, force)
    }

    /**
     * Runs after either the friend or the stranger setup and covers what both share: back button,
     * ids, signature, avatar and account status. Because it runs last, its
     * refreshAccountStatusView and screenshot checks override the visibility set earlier for
     * canceled accounts and for the read-screen rows.
     */
    private fun setupDetailsView() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackClick(
                this, it
            )
        }
        findViewById<CustomTextView>(R.id.account_id).text =
            mUser?.akeyId
        // Falls back to an empty string when no server config is loaded.
        findViewById<CustomTextView>(R.id.server_id).text =
            AppConfigManager.getInstance().server?.enterpriseId ?: ""
        // The signature comes from the user's remark field, not from remarkNickName, which feeds
        // the title.
        val sign = mUser?.remark
        if (sign.isNullOrEmpty()) {
            ViewUtils.gone(findViewById<CustomTextView>(R.id.tv_signature))
        } else {
            ViewUtils.visible(findViewById<CustomTextView>(R.id.tv_signature))
        }
        findViewById<CustomTextView>(R.id.tv_signature).text = sign
        loadAvatar(mUser!!)
        findViewById<CircleImageView>(R.id.user_avatar_img).setOnClickListener {
            onAvatarClick(
                this, it
            )
        }
        // Run here, after the layout-specific setup, so that a canceled account hides the rows the
        // friend or stranger setup has just shown.
        refreshAccountStatusView()
        // When screenshots are supported, both screen rows are hidden, whatever isShowOnlyReadIcon
        // decided in setupFriendView.
        if (AppConfigManager.getInstance().supportScreenshot()) {
            ViewUtils.gone(findViewById(R.id.layout_ios_read_screen))
            ViewUtils.gone(findViewById(R.id.layout_ios_screen))
        }
        findViewById<View>(R.id.delete_layout).setOnClickListener {
            onDeleteClick(
                this, it
            )
        }

    }

    /**
     * Hides every friend-only row and leaves add-friend as the main action. When the local user
     * has no nickname, it fetches the stranger on the io scheduler, saves the result with
     * addOneStrangerOrUpdateInDB, swaps it into mUser and refreshes the title on the main thread.
     * A failure is only logged, and the screen keeps whatever it already showed.
     */
    private fun setupStrangerView() {
        findViewById<EmojiconTextView>(R.id.user_nickname_txt).text = mUser?.nickName
        ViewUtils.gone(findViewById(R.id.scroll_view))
        ViewUtils.gone(findViewById(R.id.phone_layout))
        ViewUtils.gone(findViewById(R.id.friend_layout))
        ViewUtils.gone(findViewById(R.id.email_layout))
        ViewUtils.visible(findViewById(R.id.add_friend_layout))
        ViewUtils.gone(findViewById(R.id.chat_btn))
        ViewUtils.gone(findViewById(R.id.call_btn))
        ViewUtils.gone(findViewById(R.id.edit_btn))
        ViewUtils.gone(findViewById(R.id.mark_layout))

        findViewById<LinearLayout>(R.id.add_friend_layout).setOnClickListener {
            onAddFriendClick(
                this, it
            )
        }
        // The fetch runs only for a missing or empty nickname, so a known stranger costs no
        // network call.
        if (mUser != null && (mUser!!.nickName.isNullOrEmpty())) {
            Observable.just(mUser!!.name)
                .map {
                    return@map fetchOneStranger(it)
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({
                    Log.debug("NewUserInfoActivity", "getOneStrangerFormServer $mUser")
                    if (it != null) {
                        UserManager.getInstance().addOneStrangerOrUpdateInDB(it)
                        mUser = it
                        findViewById<EmojiconTextView>(R.id.user_nickname_txt).text =
                            mUser?.nickName
                    }
                }, {
                    Log.e(
                        "NewUserInfoActivity",
                        "getOneStrangerFormServer failed:${it.message}"
                    )
                })
        }
        // Passes false as the second argument, unlike the friend path. The force flag is the same.
        userInfoPresenterImpl?.refreshUserOnline(true, false, force)
    }

    /**
     * Glide loading is delegated to GlideImageManager, which picks the avatar source from the User
     * object.
     */
    private fun loadAvatar(user: User) {
        GlideImageManager.getInstance().displayUserAvatar(
            user,
            findViewById(R.id.user_avatar_img)
        )

    }

    /**
     * True when the user's name is absent from my fRFriendList. It drives the ios_file_screen_btn
     * state and requires a non-null mUser.
     */
    private val isNotInRemoteFriendList: Boolean
        get() {
            return !UserManager.getInstance().userMe.getfRFriendList().contains(mUser!!.name)
        }
    /**
     * True when the user's name is in my fFriendList. It drives ios_screen_btn and decides whether
     * the file switch is locked.
     */
    private val isInFriendList: Boolean
        get() = UserManager.getInstance().userMe.getfFriendList().contains(mUser!!.name)

    /**
     * Runs the backend permission check first. When the callback reports true, it closes the
     * AKeyDialog stored in the view's tv_approval_key tag. The P2P call with type 1 is placed
     * after that check in both cases; the flag only decides whether the dialog is dismissed.
     */
    private fun startCall(view: View) {
        GardeRexUtils.checkBackendPermission(this, view) {
            if (it) {
                val dialog = view.getTag(R.id.tv_approval_key) as AKeyDialog
                dialog.dismiss()
            }
            P2pCallHelper(iBaseActivity, mUser, 1).makeCall()
        }
    }


    /**
     * Resolves the displayed user and rebuilds the screen. onCreate, the modify-user broadcast and
     * UserUpdateEvent all call it. Each run reads mJid from the intent again and looks the user up
     * again, so a user object handed in by the broadcast receiver is replaced by the stored copy.
     * Either lookup failing finishes the activity.
     */
    private fun init() {
        mJid = intent.getStringExtra("aim_user") ?: ""
        Log.d("NewUserInfoActivity", "modify user key,jid:$mJid")
        if (mJid.isEmpty()) {
            finish()
            return
        }
        // Assistant jids are shown through the "customerservice" contact entry instead of a lookup
        // by jid.
        mUser = if (GardeRexUtils.isAKeyAssistant(mJid)) {
            UserManager.getInstance()
                .getUserIncontacters("customerservice")
        } else {
            UserManager.getInstance().getUserInfoByJid(mJid)
        }
        if (mUser == null) {
            finish()
            return
        }
        Log.d("NewUserInfoActivity", mUser.toString())
        mGroupName = intent.getStringExtra("group_name_key") ?: ""
        // Friendship is decided by the resolved user's name, not by the raw jid from the intent.
        isFriend = UserManager.getInstance().contactersContainsKey(mUser!!.name)
        mRole = RoleManager.getInstance().getRoleByIdFromDam(mUser!!.user_role_id)
        userInfoPresenterImpl = UserInfoPresenterImpl(this)
        // Identification is filled before the layout branch. setupDetailsView comes last so that
        // its account-status rules take precedence.
        refreshIdentificationView()
        if (isFriend) {
            setupFriendView()
        } else {
            setupStrangerView()
        }
        setupDetailsView()

    }

    /**
     * Shows the blocked label when the user's name is in the current block list. It is re-run by
     * the block toggle callback.
     */
    private fun refreshBlockStatus() {
        val blockList = UserManager.getInstance().blockData.data
        if (blockList.contains(mUser?.name)) {
            ViewUtils.visible(findViewById(R.id.txt_block_status))
        } else {
            ViewUtils.gone(findViewById(R.id.txt_block_status))
        }

    }

    /**
     * Applies to friends only. The number is formatted with the country entry that matches the
     * phone, and a non-null contactName is appended in parentheses, for example "555 0100 (Home)".
     * With the system flag off, the row is always hidden. With it on, the row is hidden when the
     * user hides the number and the user-level choice is allowed. Otherwise it is shown only for a
     * non-empty number, and an empty number leaves the previous visibility unchanged.
     */
    private fun refreshPhoneView() {
        if (!isFriend) {
            return
        }
        var number: String? = ""
        mUser?.let {
            val phone = it.phone
            number = GardeRexUtils.newShowPhone(
                phone,
                AppConfigManager.getInstance().getCountryBeanByPhone(phone)
            )
            if (it.contactName != null) number = number + " (" + it.contactName + ")"
        }
        findViewById<CustomTextView>(R.id.phone_text).setText(number)
        if (mUser != null && AppConfigManager.getInstance().isShowNumberToFriendBySystem) {
            if (!mUser!!.isShowPhoneNumber && AppConfigManager.getInstance().isAllowShowNumberToFriendByUser) {
                ViewUtils.gone(findViewById(R.id.phone_layout))
            } else if (!TextUtils.isEmpty(number)) {
                ViewUtils.visible(findViewById(R.id.phone_layout))
            }
        } else {
            ViewUtils.gone(findViewById(R.id.phone_layout))
        }
    }

    //，根据服务器的voip
    private fun refreshCallButton() {
        // Recomputed whenever a CallButtonEvent arrives, so the button follows changes to the
        // global flag while the screen is open.
        findViewById<LinearLayout>(R.id.call_btn).visibility =
            if (AppConfigManager.getInstance().isGlobalSupportVoip)
                View.VISIBLE else View.GONE
    }

    /**
     * A null role, or a role whose identification is not open, hides both the badge and its text.
     * Otherwise it loads the badge image and shows head_shot_name, using an empty string when that
     * name is missing.
     */
    private fun refreshIdentificationView() {
        if (mRole == null) {
            //认证信息未开
            findViewById<ImageView>(R.id.identification_img).visibility =
                View.GONE
            findViewById<CustomTextView>(R.id.identification_txt).visibility =
                View.GONE
        } else {
            if (RoleManager.getInstance().isOpenIdentification(mRole)) {
                findViewById<CustomTextView>(R.id.identification_txt).visibility =
                    View.VISIBLE
                findViewById<ImageView>(R.id.identification_img).visibility =
                    View.VISIBLE

                GlideImageManager.getInstance().displayUserIdentification(
                    mRole,
                    findViewById(R.id.identification_img)
                )
                findViewById<CustomTextView>(R.id.identification_txt).setText(
                    if (TextUtils.isEmpty(mRole!!.head_shot_name)) "" else mRole!!.head_shot_name
                )

            } else {
                findViewById<ImageView>(R.id.identification_img).visibility =
                    View.GONE
                findViewById<CustomTextView>(R.id.identification_txt).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Sends a PushStatusStanza carrying "close" when the switch is checked and "open" otherwise,
     * then waits up to Smack's default reply timeout for the reply with the same stanza id. A
     * successful reply records the new version under "my_private_info" and maps to "success". On
     * the main thread, success copies the switch into pushStatus and persists it. Any other
     * outcome, including no reply, an exception or a missing connection, ends with the switch
     * reset to the stored pushStatus.
     */
    private fun updateMuteStatus(isChecked: Boolean) {
        Observable.just(isChecked)
            .map {
                val userPrivacyStanza = PushStatusStanza(mJid, if (it) "close" else "open")
                val con = XMPPConnectionManager.getInstance().connection
                // The collector is created before the stanza is sent, so a reply that arrives at
                // once is still captured. It is cancelled on both the normal path and the
                // exception path.
                val collector = con!!.createStanzaCollector(
                    StanzaIdFilter(
                        userPrivacyStanza.stanzaId
                    )
                )
                try {
                    con.sendStanza(userPrivacyStanza)
                    val result =
                        collector.nextResult<PushStatusStanza>(SmackConfiguration.getDefaultReplyTimeout().toLong())
                    collector.cancel()
                    if (result == null) {
                        Log.i("NewUserInfoActivity", "server_unavaiable")
                        return@map null
                    }
                    if (result.isSuccess) {
                        // Keeps the local sync version in step with the server's version, so the
                        // change is not pulled again as if it were new.
                        SyncManager.getSingleton()
                            .updateSyncInfo(
                                "my_private_info",
                                result.versionCode
                            )
                        "success"

                    } else {
                        "failed"
                    }
                } catch (e: Exception) {
                    collector.cancel()
                    e.printStackTrace()
                    Log.i("NewUserInfoActivity", "exception")
                    null
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).`as`(bindAutoDispose()).subscribe(object : RxObserver<String?>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    Log.e("NewUserInfoActivity", "error is ${e.message}")
                    findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
                }

                override fun onNext(result: String) {
                    when {
                        TextUtils.isEmpty(result) -> {
                            findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
                        }
                        "success" == result -> {
                            Log.i("NewUserInfoActivity", "result is success")
                            mUser!!.pushStatus = findViewById<AKSwitchBtn>(R.id.mute_btn).isChecked
                            UserManager.getInstance().updateContactPushStatus(mUser)
                        }
                        else -> {
                            Log.i("NewUserInfoActivity", "result is $result")
                            findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
                        }
                    }
                }
            })
    }

    /**
     * UserInfoView methods used by the presenter. bind hands out the lifecycle-bound converter,
     * and getmUser assumes init has already set mUser.
     */
    override fun <X : Any?> bind(): AutoDisposeConverter<X> {
        return bindAutoDispose()
    }

    override fun getIBase(): IBaseActivity {
        return iBaseActivity
    }

    override fun getmUser(): User {
        return mUser!!
    }

    override fun getActivity(): Activity {
        return this
    }

    /**
     * Observer for the ios-screen request sent after a block succeeds. Its onNext does nothing, so
     * only the base RxObserver handling applies.
     */
    class IosScreenSetCallback : RxObserver<Garderex.UserPublicSetResponse>() {
        override fun onNext(t: Garderex.UserPublicSetResponse) {
        }
    }

    /**
     * Same as IosScreenSetCallback, for the file-screen request sent after a block.
     */
    class IosFileScreenSetCallback : RxObserver<Garderex.UserPublicSetResponse>() {
        override fun onNext(t: Garderex.UserPublicSetResponse) {
        }
    }


    /**
     * Acts only on RESULT_OK. Request 8 comes from onEditClick: a returned remark that differs
     * from the current one starts SaveRemarkTask. For example, a current remark of null and a
     * returned "" still differ, so the task runs. Requests 50 and 51 add the user with the
     * returned tips, post FinishActivityEvent and close this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val tips = data?.getStringExtra("ver_tips_key") ?: ""
            when (requestCode) {
                8 -> {
                    val nickname = data?.getStringExtra("nicknameremark") ?: ""
                    if (nickname != mUser?.remarkNickName) {
                        SaveRemarkTask(nickname, this, activityContext, mUser?.jid).execute()
                    }
                }
                50, 51 ->
                {
                    Log.i("NewUserInfoActivity", "presence tips :$tips")
                    addUserToContacts(tips)
                    EventBus.getDefault().post(FinishActivityEvent())
                    finish();
                }
            }
        }
    }

    /**
     * Registers with EventBus before init. If init finishes the activity because the jid or user
     * is missing, onDestroy still runs the matching unregister.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_new_user_info)
        EventBusUtils.register(this)
        val forceByGroupManager = intent.getIntExtra("force_for_group_manager", -1)
        // Example: an extra of 1 gives force = true, 0 gives null, and the -1 default gives false.
        force = if (forceByGroupManager == 0) null else forceByGroupManager == 1
        init()
    }

    /**
     * Pairs with the register in onCreate, so no EventBus handler runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Delivered on a background thread, so the presenter's blocking stranger query runs off the
     * main thread. Only the assignment to mRole and the view refresh go through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(event: StrangerQueryEvent) {
        val role = userInfoPresenterImpl?.getStrangerResult(event.jid, mUser, mGroupName)
        this@NewUserInfoActivity.runOnUiThread {
            mRole = role
            refreshAccountStatusView()
            refreshIdentificationView()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CallButtonEvent?) {
        refreshCallButton()
    }

    /**
     * Handles ACTION_MODIFY_USER by looking up the changed jid among contacts. It re-runs init
     * only when that contact has the displayed user's name, and changes to other users are just
     * logged. A null lookup or a null mUser stops processing.
     */
    private val userInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BroadcastActions.ACTION_MODIFY_USER == action) {
                val jid = intent.getStringExtra("aim_user")
                Log.d("NewUserInfoActivity", "modify user key,jid:$jid")
                val user = UserManager.getInstance().getUserIncontacters(jid)
                if (user == null || mUser == null) {
                    Log.w(
                        "NewUserInfoActivity",
                        "receive some broadcast action,user is null,so return"
                    )
                    return
                }
                if (user.name == mUser!!.name) {
                    mUser = user
                    Log.i("NewUserInfoActivity", "update user info: ${user.name}")
                    init()
                } else {
                    Log.i("NewUserInfoActivity", "update other user info: ${user.name}")
                }
            }
        }
    }

    /**
     * Unregistered on every pause. Modify-user broadcasts sent while the screen is in the
     * background are not received; EventBus events are still delivered.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(userInfoReceiver)
    }

    /**
     * Registered on every resume, so each register has exactly one unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_CONTACT)
        intentFilter.addAction(BroadcastActions.ACTION_MODIFY_USER)
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_USER)
        GardeRexUtils.registerNewReceiver(this, userInfoReceiver, intentFilter)
    }

    /**
     * A positive first value shows the second value as status text, gray when the first value is 2
     * and green for any other positive value. For example, Pair(1, text) shows green text, while a
     * zero, a negative value or a null pair hides the label.
     */
    override fun refreshUserOnlineByPair(
        isHideIfNext1: Boolean,
        pair: Pair<Int, String>?,
    ) {
        if (pair != null && pair.first > 0) {
            ViewUtils.visible(findViewById(R.id.txt_user_online_status))
            findViewById<CustomTextView>(R.id.txt_user_online_status).setTextColor(
                ContextCompat.getColor(
                    this,
                    if (pair.first == 2) R.color.bonchat_txt_gray else R.color.main_green
                )
            )
            findViewById<CustomTextView>(R.id.txt_user_online_status).setText(pair.second)
        } else {
            ViewUtils.gone(findViewById(R.id.txt_user_online_status))
        }
    }

    /**
     * Rebuilds the screen when the updated user has the displayed user's name. This includes the
     * event posted by SaveRemarkTask after a remark change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserUpdateEvent) {
        if (mUser != null && event.user.name == mUser!!.name) {
            init()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: ShowPhoneChangedEvent?) {
        refreshPhoneView()
    }

    /**
     * Re-reads the role from its id and refreshes only the identification views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: CopyVisibilityEvent?) {
        mRole = RoleManager.getInstance().getRoleByIdFromDam(mUser!!.user_role_id)
        refreshIdentificationView()
    }

    /**
     * Closes this screen whenever the event names any other activity instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ActivityChangedEvent) {
        if (event.activity != this) finish()
    }

    /**
     * Closes the profile once the displayed user has been deleted, matching by name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserDeleteEvent) {
        if (event.user != null && mUser != null && event.user.name == mUser!!.name) {
            finish()
        }
    }

    /**
     * Closes any open alert and progress dialogs, then shows the tips from the event, or the
     * default forbidden text when the tips are empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddFriendForbiddenEvent) {
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(if (TextUtils.isEmpty(event.tips)) ResourceUtils.getString(activityContext, R.string.forbidden_add_friend) else event.tips)
    }

    /**
     * Re-syncs both screen switches with my friend lists, using the same rules as setupFriendView,
     * when the event names the displayed user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserScreenChangedEvent) {
        Log.d("NewUserInfoActivity", "UserScreenChangedEvent")
        if (mUser?.name == event.name) {
            findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList)
            findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                isNotInRemoteFriendList
            )
            findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = !isInFriendList
        }
    }

    /**
     * Refreshes online status only for a friend whose name matches the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FriendOnlineEvent) {
        if (isFriend && event.name == mUser?.name) {
            userInfoPresenterImpl?.refreshUserOnline(false, true, force)
        }
    }

    /**
     * Refreshes on every status change while the user is a friend, without checking any name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: OnlineStatusEvent) {
        if (isFriend) {
            userInfoPresenterImpl?.refreshUserOnline(false, true, force)
        }
    }


    /**
     * Click handlers are static and take the activity as an argument. Each handler reads the
     * activity's current mUser at click time, so it sees the state left by the latest init.
     */
    companion object {

        private fun onShareCardClick(c: NewUserInfoActivity, view: View?) {
            GardeRexUtils.sendCard(c.iBaseActivity, c.mUser!!)
        }

        /**
         * Opens the cloud drive in "single_ak_cloud_check" mode, scoped to the user's jid.
         */
        private fun onFileLayoutClick(c: NewUserInfoActivity, view: View) {
            GardeRexUtils.startCloudDriverActivity(
                c.iBaseActivity,
                "single_ak_cloud_check",
                c.mUser!!.jid, 0L, false
            )
        }

        /**
         * In the offline server mode it only shows the server-off dialog. Otherwise it opens
         * UserInfoModActivity with mod_type 8 and request code 8, which the onActivityResult
         * branch for 8 handles. A null remark is sent as an empty string.
         */
        private fun onEditClick(c: NewUserInfoActivity, view: View?) {
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(c)
            } else {
                val modIntent = Intent()
                modIntent.setClass(c.activityContext, UserInfoModActivity::class.java)
                c.mUser?.let { modIntent.putExtra("from_name", it.name) }
                modIntent.putExtra("mod_type", 8)
                modIntent.putExtra(
                    "nicknameremark",
                    if (c.mUser!!.remarkNickName == null) "" else c.mUser!!.remarkNickName
                )
                c.startActivityForResult(modIntent, 8)
            }
        }

        /**
         * Builds a full-screen dialog with a transparent background holding complaint, block or
         * unblock, and delete rows. All rows share one 44dp LayoutParams object. The delete row is
         * added only when my role allows deleting friends; when my role is not found, it is
         * allowed.
         */
        private fun onMoreClick(activity: NewUserInfoActivity, v: View?) {
            val dialog = Dialog(activity)
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.new_user_info_dialog, null)
            val rootView = view.findViewById<LinearLayout>(R.id.root_view)

            val complaintView = TextView(activity)
            complaintView.text =
                ResourceUtils.getString(activity.activityContext, R.string.complain_title)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dip(44)
            )
            complaintView.layoutParams = layoutParams
            complaintView.gravity = Gravity.CENTER
            complaintView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.bonchat_text_black
                )
            )
            complaintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            complaintView.setOnClickListener { onComplaintClick(activity, it) }


            val blockView = TextView(activity)
            blockView.text =
                ResourceUtils.getString(
                    activity.activityContext,
                    R.string.lng_account_block_profile
                )
            blockView.layoutParams = layoutParams
            blockView.gravity = Gravity.CENTER
            blockView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.bonchat_text_black
                )
            )
            blockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            blockView.setOnClickListener {
                onBlockClick(
                    dialog,
                    activity,
                    it
                )
            }

            // Replaces the label set a few lines above. A user already in the block list gets the
            // cancel-block text, and any other user gets the block text.
            blockView.text =
                ResourceUtils.getString(
                    activity.activityContext,
                    if (UserManager.getInstance().blockData.data.contains(activity.mUser?.name)) R.string.lng_account_cancel_block_action
                    else R.string.lng_account_block_profile
                )

            val deleteView = TextView(activity)
            deleteView.text =
                ResourceUtils.getString(activity.activityContext, R.string.delete_user)
            deleteView.layoutParams = layoutParams
            deleteView.gravity = Gravity.CENTER
            deleteView.setTextColor(ContextCompat.getColor(activity.activityContext, R.color.btn_red))
            deleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            deleteView.setOnClickListener { onDeleteFriendClick(activity, it) }

            // the delete entry is shown only when my role allows deleting friends
            val myRole = RoleManager.getInstance()
                .getRoleByIdFromDam(UserManager.getInstance().userMe.user_role_id)
            // A missing role defaults to allowing delete, so the row appears when no role can be
            // found.
            val allowDelete = myRole?.isAllow_delete_friend ?: true
            rootView.addView(complaintView)
            rootView.addView(blockView)
            if (allowDelete) {
                rootView.addView(deleteView)
            }

            val cancel = view.findViewById<View>(R.id.cancel_btn)
            cancel.setOnClickListener { view -> onCancelDialogClick(dialog, view) }
            view.findViewById<View>(R.id.outBtn).setOnClickListener { view: View ->
                onOutDialogClick(
                    dialog,
                    view
                )
            }

            dialog.setContentView(view)
            dialog.show()

            // Window size and background are set after show, so they apply to the window the
            // dialog has just created.
            val window = dialog.window!!
            window.setBackgroundDrawableResource(R.color.transparent_absolute)
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        private fun onComplaintClick(c: NewUserInfoActivity, view: View) {
            GardeRexUtils.complaintUser(
                c,
                c.mJid,
                "user"
            )
        }

        /**
         * Closes the menu, then asks for the opposite of the current block state: true when the
         * name is not yet in the block list. The callback refreshes the blocked label. When the
         * callback reports true, it also sends true for both screen settings of that user through
         * the no-op observers.
         */
        private fun onBlockClick(dd: Dialog, a: NewUserInfoActivity, view: View) {
            dd.dismiss()
            GardeRexUtils.changeUserBlockStatus(
                !UserManager.getInstance().blockData.data.contains(a.mUser?.name),
                a.getIBaseActivity(),
                a.mUser,
                a.bindAutoDispose()
            ) {
                a.refreshBlockStatus()
                if (it) {
                    var userName = ""
                    if (a.mUser != null) {
                        userName = a.mUser!!.name
                    }
                    AKTools.setIosScreen(
                        userName,
                        true,
                        a.bindAutoDispose(),
                        IosScreenSetCallback()
                    )
                    AKTools.setIosFileScreen(
                        userName,
                        true,
                        a.bindAutoDispose(),
                        IosFileScreenSetCallback()
                    )
                }
                ""
            }

        }

        private fun onDeleteFriendClick(c: NewUserInfoActivity, view: View) {
            GardeRexUtils.deleteOneFriend(
                c.mUser,
                c.iBaseActivity
            )
        }

        private fun onCancelDialogClick(d: Dialog, v: View?) {
            d.dismiss()
        }

        private fun onOutDialogClick(d: Dialog, v: View?) {
            d.dismiss()
        }

        /**
         * Reads the switch after the tap has changed it, so checked means the user has just turned
         * muting on.
         */
        private fun onMuteClick(c: NewUserInfoActivity, view: View?) {
            c.updateMuteStatus(c.findViewById<AKSwitchBtn>(R.id.mute_btn).isChecked)
        }

        /**
         * In the offline mode it shows the server-off dialog and resets the switch from
         * fFriendList. Otherwise it requests the opposite of the stored fFriendList membership.
         * returnCode 0 with the switch now checked forces the file switch on and disables it, and
         * with the switch unchecked it re-enables the file switch. A non-zero code or an error
         * shows the server description when there is one and resets the switch to the stored
         * state.
         */
        private fun onIosScreenClick(a: NewUserInfoActivity, view: View?) {
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(a)
                a.findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(a.isInFriendList)
                return
            }
            AKTools.setIosScreen(a.mUser!!.name,
                !UserManager.getInstance().userMe.getfFriendList().contains(a.mUser!!.name),
                a.bindAutoDispose(),
                object : RxObserver<Garderex.UserPublicSetResponse>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        Log.debug("修改截屏", e.message)
                        if (e is DefineXmppErrorException) {
                            a.iBaseActivity.showToast(e.des)
                        }
                        a.findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(a.isInFriendList)
                    }

                    override fun onNext(result: Garderex.UserPublicSetResponse) {
                        Log.debug("修改截屏", result.toString())
                        if (result.result.returnCode == 0) {
                            if (a.findViewById<AKSwitchBtn>(R.id.ios_screen_btn).isChecked) {
                                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                                    true
                                )
                                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled =
                                    false
                            } else {
                                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled =
                                    true
                            }
                        } else {
                            if (result.result.hasDescription()) {
                                a.iBaseActivity.showToast(result.result.description)
                            }
                            a.findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(a.isInFriendList)
                        }
                    }
                })
        }

        /**
         * In the offline mode it resets the switch from fRFriendList. While the user is in
         * fFriendList, it forces the switch on and disabled without calling the server. Otherwise
         * it sends the switch's new state, and a non-zero code or an error flips the switch back.
         * For example, a switch turned on that gets code 1 is set off again.
         */
        private fun onIosFileScreenClick(a: NewUserInfoActivity, view: View?) {
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(a)
                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                    a.isNotInRemoteFriendList
                )
                return
            }
            if (a.isInFriendList) {
                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                    true
                )
                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = false
                return
            }
            AKTools.setIosFileScreen(a.mUser!!.name,
                a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked,
                a.bindAutoDispose(),
                object : RxObserver<Garderex.UserPublicSetResponse>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is DefineXmppErrorException) {
                            a.iBaseActivity.showToast(e.des)
                        }
                        a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                            !a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked
                        )
                    }

                    override fun onNext(result: Garderex.UserPublicSetResponse) {
                        if (result.result.returnCode != 0) {
                            if (result.result.hasDescription()) {
                                a.iBaseActivity.showToast(result.result.description)
                            }
                            a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(
                                !a.findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked
                            )
                        }
                    }
                })
        }

        /**
         * Guards run in order: missing user, offline mode, blocked user (toast), a name with a
         * part after '#', and assistant or self jids (which open WebViewActivity with a fixed
         * purpose extra). Only after all of them does a debounced startCall run. Example: the name
         * "abc#dept" splits into ["abc","dept"], so the alert shows "dept"; "abc#" splits into
         * ["abc"] once trailing empties are dropped, so the call goes ahead.
         */
        private fun onCallClick(c: NewUserInfoActivity, view: View?) {
            if (c.mUser == null) {
                return
            }
            //当客户端离线模式时，屏蔽语音功能
            //when client in a offline model, forbidden the action of the voice
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(c)
                return
            }
            if (UserManager.getInstance().blockData.data.contains(c.mUser?.name)) {
                EventBusUtils.sendEvent(
                    ToastEvents.newToastEvent(
                        ResourceUtils.getString(
                            c,
                            R.string.lng_account_block_alert_4
                        )
                    )
                )
                return
            }
            if (c.mUser!!.name.contains("#")) {
                var str = c.mUser!!.name.split("#".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (str.size > 1) {
                    str = c.mUser!!.name.split("#".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val contentString = str[1]

                    c.iBaseActivity.showAlertDialog(
                        ResourceUtils.getString(
                            c.activityContext,
                            R.string.box_content_21,
                            contentString
                        ),
                        ResourceUtils.getString(c.activityContext, R.string.submit),
                        { onAlertSubmitClick(c, it) },
                        true
                    )
                    return
                }
            }


            if (GardeRexUtils.isAKeyAssistant(c.mJid) || UserManager.getInstance()
                    .isUserMebyJID(c.mJid)
            ) {
                val intent =
                    Intent(c.activityContext, WebViewActivity::class.java)
                intent.putExtra("purpose", "0a9605c6e4f5d5b4")
                c.startActivity(intent)
                return
            }
            // Ignores a second tap that ClickGuard counts as too fast, so one tap does not start
            // two permission checks.
            if (!ClickGuard.isFastDoubleClick()) {
                c.startCall(view!!)
            }
        }

        private fun onAlertSubmitClick(c: NewUserInfoActivity, view: View) {
            c.iBaseActivity.dismissAlertDialog()
        }

        private fun onChatClick(c: NewUserInfoActivity, view: View?) {
            c.openChatIfContact(c.mJid)
        }

        private fun onBackClick(c: NewUserInfoActivity, v: View?) {
            c.finish()
        }

        /**
         * Resolves the full avatar URL first. An empty URL shows the not-set toast. Otherwise it
         * opens ImageActivity with that URL and, when present, the group name from this screen's
         * intent.
         */
        private fun onAvatarClick(c: NewUserInfoActivity, view: View?) {
            val intent = Intent()
            val uri =
                GlideImageManager.getInstance().getRealUrl(c.mUser!!.headImgOrignal)
            if (c.mUser != null) {
                intent.putExtra("image_uri", uri)
                val groupName = c.intent.getStringExtra("group_name_key")
                if (groupName != null) {
                    intent.putExtra("group_name_key", groupName)
                }
                if (c.mJid == null || c.mUser == null || TextUtils.isEmpty(uri)) {
                    c.iBaseActivity.showToast(
                        ResourceUtils.getString(
                            c.activityContext,
                            R.string.not_set_avatar
                        )
                    )
                } else {
                    intent.setClass(c.activityContext, ImageActivity::class.java)
                    c.startActivity(intent)
                }
            }
        }

        /**
         * Used by the delete entry shown for canceled accounts. It calls the same deletion as the
         * menu's delete row.
         */
        private fun onDeleteClick(c: NewUserInfoActivity, view: View) {
            GardeRexUtils.deleteOneFriend(
                c.mUser,
                c.iBaseActivity
            )
        }

        /**
         * The offline mode blocks adding unless the screen was opened with is_scan_add set to
         * true. The stranger count runs on the io scheduler. A positive count stops with a toast
         * when the user is blocked; otherwise it lets the presenter act on the role and opens the
         * chat if the user is already a friend. A count of 0 shows the logged-out toast, and an
         * error shows the network toast.
         */
        private fun onAddFriendClick(a: NewUserInfoActivity, view: View?) {
            if (!a.intent.getBooleanExtra(
                            "is_scan_add",
                            false
                    ) && AppConfigManager.getInstance().isOffServerModel) {
                //当客户端离线模式时，屏蔽添加好友功能
                //when client in a offline model, forbidden to add a new user
                GardeRexUtils.showServerOffDialog(a)
                return
            }
            // Returns without any request only when both checks hold for the user's jid.
            if (UserManager.getInstance()
                    .isMyFriend(a.mUser!!.jid) && UserManager.getInstance()
                    .isUserMebyJID(a.mUser!!.jid)
            ) {
                return
            }
            Observable.just(StringUtils.getUserNameByJid(a.mJid))
                .map { getStrangerCount(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(a.bindAutoDispose())
                .subscribe(object : RxObserver<Int>() {
                    override fun onError(e: Throwable) {
                        a.iBaseActivity
                            .showToast(
                                ResourceUtils.getString(
                                    a.activityContext,
                                    R.string.net_err_op_failed
                                )
                            )
                        e.printStackTrace()
                    }

                    override fun onNext(i: Int) {
                        if (i > 0) {
                            Log.d("NewUserInfoActivity", "the stranger is exits")
                            if (UserManager.getInstance().blockData.data.contains(a.mUser?.name)) {
                                EventBusUtils.sendEvent(
                                    ToastEvents.newToastEvent(
                                        ResourceUtils.getString(
                                            a.activityContext,
                                            R.string.lng_account_block_alert_1
                                        )
                                    )
                                )
                                return
                            }
                            a.userInfoPresenterImpl!!.chatByRole(
                                a.mRole,
                                a.iBaseActivity
                            )
                            if (UserManager.getInstance()
                                    .isMyFriend(a.mUser!!.jid)
                            ) {
                                a.openChatIfContact(a.mUser!!.jid)
                            }
                        } else {
                            Log.d("NewUserInfoActivity", "the stranger is empty")
                            a.iBaseActivity
                                .showToast(
                                    ResourceUtils.getString(
                                        a.activityContext,
                                        R.string.the_account_was_logout
                                    )
                                )
                        }
                    }
                })
        }

        /**
         * A jid that contains the splicer goes through the list query and returns the list size.
         * Any other jid goes through the single query and returns the size of its mQueryedUsers. A
         * null result or an empty list returns 0, which the caller treats as a logged-out account.
         * Example: a single query with two queried users returns 2.
         */
        private fun getStrangerCount(jid: String?): Int {
            if (StringUtils.isContainsSplicer(jid)) {
                val strangers = UserManager.getInstance().getStrangerFromServer(jid)
                if (strangers != null && strangers.size > 0) {
                    return strangers.size
                }
            } else {
                val oneStranger = UserManager.getInstance().getAStrangerFromServer(jid)
                if (oneStranger != null && oneStranger.getmQueryedUsers() != null) {
                    Log.d(
                        "NewUserInfoActivity",
                        "the user size is :" + oneStranger.getmQueryedUsers().size
                    )
                    return oneStranger.getmQueryedUsers().size
                }
            }
            return 0
        }

        /**
         * Blocking server call. setupStrangerView runs it inside its map on the io scheduler,
         * never on the main thread.
         */
        private fun fetchOneStranger(it: String): User? = UserManager.getInstance()
            .getOneStrangerFormServer(it)
    }
}
