/*
 * Chat settings screen for one contact, named by the intent extra "aim_user". It reads that
 * contact and the current user from UserManager, then wires switches for push notifications and
 * two screenshot-punish settings. It also wires share-card, block, delete-friend, complaint and
 * cloud-file actions. Switch taps send requests off the main thread, and the observers in this
 * package or inline ones keep or reset the switches when replies arrive. After failures and on
 * ContactRefreshEvent, the screenshot switches are redrawn from the current user's two friend
 * lists.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKTools;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;
import ak.smack.PushStatusStanza;
import ak.view.AKSwitchBtn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import event.ContactRemovedEvent;
import event.ContactRefreshEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;

import display.DisplayNameUtil;
import rx.RxObserver;

public class SingleChatSettingActivity extends SwipeBackActivity {
	private String userJid;
	private User user;
	private User userMe;
	private ImageView avatarImage;
	private TextView nameText, fileText;
	private AKSwitchBtn pushSwitch;
	private Button deleteFriendButton;
	/**
	 * Package-visible so the screenshot observers can read and reset them.
	 */
	AKSwitchBtn screenShotPunishSwitch;
	AKSwitchBtn screenShotPunishReadSwitch;
	private TextView blockButton;

	/**
	 * In offline-server mode the tap is undone at once. Otherwise the requested value is the
	 * opposite of the stored list membership rather than the switch's new position, so each tap
	 * asks the server to toggle its state.
	 */
	private void onScreenShotPunishClick(View view) {
		if (AppConfigManager.getInstance().isOffServerModel()) {
			GardeRexUtils.showServerOffDialog(this);
			screenShotPunishSwitch.setCheckedImmediatelyNoEvent(isInFriendList());
			return;
		} else {
			boolean settingPunishScreenShot = !isInFriendList();
			AKTools.setIosScreen(
					user.getName(),
					settingPunishScreenShot,
					bindAutoDispose(),
					new ScreenShotPunishObserver(this)
			);
		}
	}

	/**
	 * While the main setting is on, the read switch is kept checked and disabled and no request is
	 * sent. Otherwise the switch's new checked state is sent as it is, and
	 * ScreenShotReadPunishObserver undoes it on failure.
	 */
	private void onScreenShotPunishReadClick(View view) {
		if (AppConfigManager.getInstance().isOffServerModel()) {
			GardeRexUtils.showServerOffDialog(this);
			screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(isNotInReadFriendList());
		} else {
			if(isInFriendList()){
				//进入好友列表的话必敢阅读防截屏肯定也必选
				screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(true);
				screenShotPunishReadSwitch.setEnabled(false);
				return;
			}
			AKTools.setIosFileScreen(
					user.getName(),
					screenShotPunishReadSwitch.isChecked(),
					bindAutoDispose(),
					new ScreenShotReadPunishObserver(this)
			);
		}
	}

	/**
	 * Callback after a block status change: it redraws the block button label, and when isIn is
	 * true it also turns both screenshot-punish settings on for this contact, ignoring the
	 * replies.
	 */
	private String applyBlockState(Boolean isIn) {
		refreshBlockButton();
		if (isIn) {
			AKTools.setIosScreen(user.getName(), true, bindAutoDispose(), new ScreenShotPunishNoopObserver(this));
			AKTools.setIosFileScreen(user.getName(), true, bindAutoDispose(), new ScreenShotReadPunishNoopObserver(this));
		}
		return "";
	}

	/**
	 * Runs on the io scheduler from updatePushStatus and blocks until the XMPP reply comes. A
	 * checked switch sends "close" and an unchecked one sends "open". Returns "success" after
	 * storing the reply's version code as the "my_private_info" sync version, "failed" when the
	 * server refuses, and null on timeout or exception.
	 */
	private String sendPrivateInfoUpdate(Boolean isChecked) {
		XMPPConnection con = XMPPConnectionManager.Companion.getInstance().getConnection();
		String status = (isChecked) ? "close" : "open";
		String finalId = userJid;
		PushStatusStanza pss = new PushStatusStanza(finalId, status);
		StanzaFilter filter = new StanzaIdFilter(pss.getStanzaId());
		// The collector is created before sending so that a fast reply matching the stanza id is
		// not missed; it is cancelled on both the normal and the exception path.
		StanzaCollector collector = con.createStanzaCollector(filter);
		try {
			con.sendStanza(pss);
			PushStatusStanza result = (PushStatusStanza) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			collector.cancel();
			if (result == null) {
				Log.i("SingleChatSettingActivity", "server_unavaiable");
				return null;
			}
			if (result.isSuccess()) {
				SyncManager.getSingleton().updateSyncInfo(
						"my_private_info", (result).getVersionCode());
				return "success";
			}
			return "failed";
		} catch (Exception e) {
			collector.cancel();
			e.printStackTrace();
			Log.i("SingleChatSettingActivity", "exception");
		}
		return null;
	}

	/**
	 * The label follows block-list membership of the contact's name: a blocked contact gets the
	 * cancel-block text, any other gets the block text.
	 */
	private void refreshBlockButton() {
		boolean isIn = UserManager.getInstance().getBlockData().getData().contains(user.getName());
		int strRes = isIn? R.string.lng_account_cancel_block_action : R.string.lng_account_block_profile;
		blockButton.setText(ResourceUtils.getString(this,strRes));
	}

	/**
	 * The main switch shows membership in the friend list. The read switch is checked when the
	 * name is absent from the read list, and it is locked while the main switch is on.
	 */
	private void refreshSwitches(){
		screenShotPunishSwitch.setCheckedImmediatelyNoEvent(isInFriendList());

		screenShotPunishReadSwitch.setCheckedImmediatelyNoEvent(isNotInReadFriendList());
		if(isInFriendList()){
			screenShotPunishReadSwitch.setEnabled(false);
		}else {
			screenShotPunishReadSwitch.setEnabled(true);
		}
	}

	/**
	 * Builds an outgoing card message that describes this contact and hands it to the transmit
	 * flow; offline-server mode and assistant accounts are refused with a hint.
	 */
	private void shareUserCard() {
		if (AppConfigManager.getInstance().isOffServerModel()) {
			GardeRexUtils.showServerOffDialog(this);
			return;
		}
		if (GardeRexUtils.isAKeyAssistant(user.getJID())) {
			getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.card_customerservice_hint, DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user)));
			return;
		}
		try {
			ChatMessage chatMessage = new ChatMessage();
			JSONObject json = new JSONObject();
			chatMessage.setWith(userJid.split("@")[0]);
			chatMessage.setReadStatus("read");
			chatMessage.setDir("send_message");
			chatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
			chatMessage.setType("card");
			chatMessage.setDestroy("never_burn");
			chatMessage.setmAttention(null);
			chatMessage.setTime(DateUtils.getDate(DateUtils.getRightTime()));
			chatMessage.setTimestamp(DateUtils.getRightTime() + "");
			chatMessage.setSecurity("encryption");

			MessageManager.setSecurity(chatMessage, true);
			chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
			String userName = user.getName();
			String serverId = null;
			// A name "u1#s2" yields name "u1" and serverId "s2", and a name without "#" takes the
			// current enterprise ID. A name like "u1#" splits into one part, so serverId stays
			// null, the name is kept whole and no serverId key is written.
			if (TextUtils.isEmpty(user.getName()) || !user.getName().contains("#")) {
				serverId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
			} else {
				String[] strings=user.getName().split("#");
				if (strings.length > 1) {
					serverId = strings[1];
					userName = strings[0];
				}
			}
			json.put("name", userName);
			json.put("nickname", user.getDisplayName());
			json.put("akeyid", user.getAkeyId());
			json.put("photo_thumb_url", user.getHeadImgThumb());
			json.put("card_type", "single");
			if(!TextUtils.isEmpty(serverId)){
				json.put("serverId",serverId);
			}
			chatMessage.setContent(json.toJSONString());
			chatMessage.loadsCardInfo(json.toString());
			GlobalValueProvider.setForwardTip(chatMessage.getUniqueId(), R.string.dialog_share_card);
			GardeRexUtils.prepareTransmitMsg(chatMessage, this);
		} catch (Exception e) {
			Log.e("SingleChatSettingActivity", "" + e.getMessage());
		}

	}


	/**
	 * The push-status request runs on io and the reply is handled on the main thread; subscribeOn
	 * still moves the upstream work to io even though it comes after observeOn.
	 */
	private void updatePushStatus(boolean isChecked) {
		Observable.just(isChecked)
				.map(this::sendPrivateInfoUpdate)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(new RxObserver<String>() {

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						Log.e("SingleChatSettingActivity", "error is " + e.getMessage());
						pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
					}

					@Override
					public void onNext(String result) {
						// Only "success" keeps the tapped state and saves it to the user and
						// UserManager; empty, "failed" or any other text resets the switch to the
						// stored status. In RxJava 2 a null from map reaches onError instead, and
						// that resets the switch the same way.
						if (TextUtils.isEmpty(result)) {
							pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
						} else if (result.equals("success")) {
							Log.i("SingleChatSettingActivity", "result is success");
							user.setPushStatus(pushSwitch.isChecked());
							UserManager.getInstance().updateContactPushStatus(user);
						} else {
							Log.i("SingleChatSettingActivity", "result is " + result);
							pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
						}
					}
				});
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(view -> finish());
		findViewById(R.id.head).setOnClickListener(view -> GardeRexUtils.startUserInfoActivity(SingleChatSettingActivity.this, userJid));
		avatarImage = (ImageView) findViewById(R.id.avatar_img);
		GlideImageManager.getInstance().displayUserAvatar(user, avatarImage);
		nameText = (TextView) findViewById(R.id.name);
		nameText.setText(user.getNickName());

		TextView serverIdTv=findViewById(R.id.serverId);
		// The server ID row is shown only when splitting the name on "#" gives more than one part.
		if(user.getName().contains("#")&&user.getName().split("#").length>1){
			serverIdTv.setVisibility(View.VISIBLE);
			serverIdTv.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
		}else {
			serverIdTv.setVisibility(View.GONE);
		}

		fileText = (TextView) findViewById(R.id.file);
		fileText.setOnClickListener(view -> GardeRexUtils.startCloudDriverActivity(getIBaseActivity(), "single_ak_cloud_check", userJid, 0L, false));
		findViewById(R.id.share).setOnClickListener(view -> shareUserCard());
		pushSwitch = findViewById(R.id.mRecvMessageSwitch);
		pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
		pushSwitch.setOnClickListener(this::onPushSwitchClick);
		deleteFriendButton = (Button) findViewById(R.id.btnDeleteFriend);
		updateDeleteButtonVisibility();

		deleteFriendButton.setOnClickListener(this::onDeleteFriendClick);
		if (AppConfigManager.getInstance().needHideComplain()) {
			findViewById(R.id.complain).setVisibility(View.GONE);
		}
		findViewById(R.id.complain).setOnClickListener(this::onComplainClick);

		screenShotPunishSwitch = (AKSwitchBtn) findViewById(R.id.mScreenShotPunishSwitch);
		screenShotPunishReadSwitch = (AKSwitchBtn) findViewById(R.id.mScreenShotPunishReadSwitch);
		// userMe must be set before refreshSwitches runs, because it reads userMe's friend lists.
		userMe = UserManager.getInstance().getUserMe();
		refreshSwitches();

		screenShotPunishSwitch.setOnClickListener(this::onScreenShotPunishClick);
		screenShotPunishReadSwitch.setOnClickListener(this::onScreenShotPunishReadClick);
		// Both screenshot rows are hidden on servers older than the screenshot-punish version or
		// when supportScreenshot is true; the read row is also hidden unless isShowOnlyReadIcon is
		// true.
		if (AppConfigManager.getInstance().isOldServer(BroadcastActions.SCREEN_PUNISH_SERVER_VERSION)) {
			findViewById(R.id.layout_screenshot_punish_layout).setVisibility(View.GONE);
		}
		if(AppConfigManager.getInstance().supportScreenshot()){
			findViewById(R.id.layout_screenshot_punish_layout).setVisibility(View.GONE);
		}
		if(AppConfigManager.getInstance().isOldServer(BroadcastActions.SCREEN_PUNISH_SERVER_VERSION) || !AppConfigManager.getInstance().isShowOnlyReadIcon() || AppConfigManager.getInstance().supportScreenshot()){
			findViewById(R.id.layout_read_screenshot_punish_layout).setVisibility(View.GONE);
		}
		blockButton = findViewById(R.id.btn_block);
		// The block button stays hidden here, though its label and click handler are still set.
		blockButton.setVisibility(View.GONE);
		blockButton.setOnClickListener(this::onBlockClick);
		refreshBlockButton();
	}

	private boolean isNotInReadFriendList(){
		return !this.userMe.getfRFriendList().contains(user.getName());
	}

	final boolean isInFriendList() {
		return this.userMe.getfFriendList().contains(user.getName());
	}

	/**
	 * The delete button is shown when no role is loaded or when the role allows deleting friends.
	 */
	private void updateDeleteButtonVisibility() {
		Role role = RoleManager.getInstance().getUserMeRole();
		if (role == null || role.isAllow_delete_friend()) {
			deleteFriendButton.setVisibility(View.VISIBLE);
		} else {
			deleteFriendButton.setVisibility(View.GONE);
		}
	}

	private void onBlockClick(View v) {
		// Asks for the opposite of the current block-list membership and passes applyBlockState as
		// the callback.
		GardeRexUtils.changeUserBlockStatus(
				!UserManager.getInstance().getBlockData().getData().contains(user.getName()),
				getIBaseActivity(),
				user, bindAutoDispose(),
				this::applyBlockState
		);
	}

	private void onPushSwitchClick(View v) {
		updatePushStatus(pushSwitch.isChecked());
	}

	private void onDeleteFriendClick(View v) {
		GardeRexUtils.deleteOneFriend(user, getIBaseActivity());
	}

	private void onComplainClick(View v) {
		GardeRexUtils.complaintUser(this, userJid, "user");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setting_layout);
		// Registered before the contact lookup; the early returns below skip initView, so the
		// event handlers check user before touching views.
		EventBusUtils.register(this);
		Intent intent = getIntent();
		if (intent != null)
			userJid = intent.getStringExtra("aim_user");
		if (TextUtils.isEmpty(userJid)) {
			Log.e("SingleChatSettingActivity", "mjid is null");
			return;
		} else {
			Log.i("SingleChatSettingActivity", "mjid is " + userJid);
			// The assistant account is looked up under the fixed contact key "customerservice"
			// instead of its JID.
			if (GardeRexUtils.isAKeyAssistant(userJid)) {
				this.user = UserManager.getInstance().getUserIncontacters("customerservice");
			} else {
				this.user = UserManager.getInstance().getUserIncontacters(userJid);
			}
		}
		if (user == null) {
			Log.e("SingleChatSettingActivity", "mUser is null");
			return;
		}
		initView();
	}

	@Override
	protected void onDestroy() {
		EventBusUtils.unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ContactRemovedEvent urce) {
		User u = urce.user;
		// Closes the screen when this contact is removed; the user check covers an onCreate that
		// returned early.
		if (u != null && user != null) {
			if (u.getName().equals(user.getName())) {
				finish();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ContactRefreshEvent rce) {
		// Only events naming this contact redraw the switches; user is non-null only when onCreate
		// went on to call initView.
		if (user != null && user.getName().equals(rce.getName()))
			refreshSwitches();
	}
}
