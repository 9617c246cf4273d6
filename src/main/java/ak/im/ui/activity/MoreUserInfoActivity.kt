/*
 * Shows extra settings for one contact, whose id arrives as the "aim_user" intent extra, and
 * passes user actions to a MoreUserInfoPresenter built from that id. onCreate resolves the
 * contact, fills the switches from its stored flags, then wires the click handlers. The presenter
 * reads the receive-message switch back through isChecked4ReceiveMessage and sets it through
 * setCheckedImmediatelyNoEvent. Event bus subscriptions are active between onStart and onStop:
 * they refresh the switches when this contact is updated and close the screen when it is deleted.
 * The share-card entry is shown only while AKeyManager reports security.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.User
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import app.presenter.impl.MoreUserInfoPresenter
import android.os.Bundle
import app.event.BlockUsersChangedEvent
import event.UserDeletedEvent
import event.UserUpdatedEvent
import kotlinx.android.synthetic.main.activity_more_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.IMoreUserInfoPresenter
import view.IMoreUserInfoView
import views.gone
import views.visible

class MoreUserInfoActivity : SlideBaseActivity(), IMoreUserInfoView {
    private var presenter: IMoreUserInfoPresenter? = null
    private var user: User? = null
    private var aimUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_info)
        initData()
        initView()
        initActions()
        // The listener keeps the share-card entry in step with security changes while the screen
        // is open, and onResume covers changes made while it was in the background.
        iBaseActivity.registerSecurityChangedListener { updateShareCardVisibility() }
    }

    private fun initData() {
        initIntentData()
        // An assistant id is looked up under a fixed contact id instead of its own, so the name of
        // user can differ from aimUserId.
        user = if (GardeRexUtils.isAKeyAssistant(aimUserId)) {
            UserManager.getInstance().getUserIncontacters("customerservice")
        } else {
            UserManager.getInstance().getUserIncontacters(aimUserId)
        }
        // No presenter is made when the extra is missing, so every presenter call below then does
        // nothing.
        aimUserId?.let { MoreUserInfoPresenter(it, this) } ?.apply { presenter = this }
    }

    private fun initIntentData() {
        intent?.apply {
            aimUserId = getStringExtra("aim_user")
        }
    }

    private fun initView() {
        // A missing user leaves both switches off; initView runs again on each matching
        // UserUpdatedEvent, so these lines only mirror the stored flags.
        mRecvMessageSwitch.setCheckedImmediatelyNoEvent(user?.pushStatus ?: false)
        mScreenShotPunishSwitch.setCheckedImmediatelyNoEvent(user?.isScreenShotPunish ?: false)
        mScreenShotPunishSwitch.isEnabled = false//设置无法点击响应事件
        mScreenShotPunishSwitch.alpha = 0.4f//设置透明度

        tv_title_back.setOnClickListener {
            finish()
        }
        btn_block.gone()
    }


    private fun initActions() {
        tvShareCard.setOnClickListener {
            // In off-server mode a dialog is shown and the presenter is not called.
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
            } else {
                presenter?.shareCard2Friends()
            }
        }
        mRecvMessageSwitch.setOnClickListener { presenter?.switchRecvMessage() }
        val curRole = RoleManager.getInstance()
                .getRoleByIdFromDam(UserManager.getInstance().userMe.user_role_id)
        // Deleting is allowed when the current user's role is not found or its flag allows it, so
        // only a found role with the flag false hides the button.
        when {
            curRole == null -> btnDeleteFriend.visible()
            curRole.isAllow_delete_friend -> btnDeleteFriend.visible()
            else -> btnDeleteFriend.gone()
        }

        btnDeleteFriend.setOnClickListener {
            GardeRexUtils.deleteOneFriend(user, iBaseActivity)
        }

        if (AppConfigManager.getInstance().needHideComplain()) {
            complain.gone()
        }
        complain.setOnClickListener {
            GardeRexUtils.complaintUser(this, aimUserId, "user")
        }
    }

    private fun updateBlockButton() {
        if (UserManager.getInstance().blockData.data.contains(user?.name)) {
            btn_block.text = ResourceUtils.getString(this, R.string.lng_account_cancel_block_action)
        } else {
            btn_block.text = ResourceUtils.getString(this, R.string.lng_account_block_profile)
        }
    }


    private fun updateShareCardVisibility() {
        if(!AKeyManager.isSecurity()){
            tvShareCard.gone()
        }else{
            tvShareCard.visible()
        }

    }

    override fun isChecked4ReceiveMessage(): Boolean = mRecvMessageSwitch.isChecked


    override fun onResume() {
        super.onResume()
        updateShareCardVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserUpdatedEvent) {
        // Matching compares names, and the switches are then re-read from the user field.
        if (user != null && event.user.name == user?.name) {
            initView()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserDeletedEvent) {
        // Unlike the update handler, this one also checks event.user for null before comparing
        // names.
        if (event.user != null && user != null && event.user.name == user?.name) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with the unregister in onStop, so none of these handlers run
        // while the activity is stopped.
        EventBusUtils.register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BlockUsersChangedEvent) {
    }


    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    override fun setCheckedImmediatelyNoEvent(receiveMsg: Boolean) {
        // Called through IMoreUserInfoView, and it uses setCheckedImmediately, not the NoEvent
        // setter that initView uses.
        mRecvMessageSwitch.setCheckedImmediately(receiveMsg)
    }
}
