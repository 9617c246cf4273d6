package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Role;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.ContactsAdapter;
import im.ui.view.HorizontalListView;
import im.ui.view.SelectedUserAdapter;
import im.ui.view.SideBar;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.GroupUserComparator;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import kotlin.Unit;

import display.DisplayNameUtil;

import app.event.CopyVisibilityEvent;
import event.FinishEvent;
import event.ForwardDoneEvent;
import event.GroupChangedEvent;
import app.event.GroupDismissEvent;
import app.event.MemberCountEvent;
import event.ReadOnlySessionEvent;
import app.event.ToastEvents;
import event.TransferDoneEvent;
import event.TransferOwnerEvent;
import event.TransferResultEvent;

import callback.GroupCallback;
import callback.TransformCallback;

import listener.GroupClickListener;
import selection.RadioSelectAdapter;
import listener.UserSelectListener;

import rx.RxObserver;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.view.RxView;

import app.task.CreateGroupTask;
import app.task.GroupDescTask;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

public class UserListActivity extends SwipeBackActivity {

	private TextView titleView = null;
	private TextView confirmButton = null;
	private TextView selectAllButton = null;
	private ListView contactsListView = null;
	private ContactsAdapter userAdapter = null;
	private SelectedUserAdapter selectedUserAdapter = null;
	/**
	 * Working list behind the contacts adapter; it may hold User and GroupUser objects mixed.
	 * setUserList and loadMembersFromMap refill this same object, so an adapter built on it sees
	 * the new contents. onDestroy sets it to null.
	 */
	private List userList = new ArrayList();
	/**
	 * Copy of userList taken on the main thread by sortAndRefresh and read by sortUsers on the io
	 * scheduler; volatile so the io thread sees the latest reference.
	 */
	private volatile List sortSnapshot = new ArrayList();
	private SideBar sideBar = null;
	/**
	 * Read only by loadDefaultList; init overwrites it from "extra_data_source", which may be
	 * null, so loadDefaultList falls back to the friend list.
	 */
	private String dataSource = "ds_friend_list";
	/**
	 * Determines whether to remove itself
	 */
	private boolean removeMe = false;
	/**
	 * When false, updateAddressButton always hides the address button.
	 */
	private boolean selectMore = true;
	private AKeyDialog loggedOffDialog;
	/**
	 * Makes confirm create a group directly and changes how a group-list result (request 22) is
	 * handled.
	 */
	private boolean selectGroupFromMore = false;
	/**
	 * State of the read-only check box; when true, confirm shows its own send dialog and a later
	 * ReadOnlySessionEvent marks the target session read-only.
	 */
	private boolean onlyReadSelected=false;
	/**
	 * When set, the back button calls plain finish() instead of finishAndClearSelectedData, so the
	 * registered selection listeners are not notified.
	 */
	private boolean isFromRecent=false;

	/**
	 * whether all users are selected
	 */
	boolean allSelected = false;
	/**
	 * Holds a JID whose session could not yet be marked read-only in showConfirmDialog; the
	 * newTransForm callback resets that session's status and empties this field on both success
	 * and failure.
	 */
	public String pendingSessionJid = "";

	private ImageView selectAllReadImage;

	/**
	 * only read check view
	 */
	private View readLayout;
	/**
	 * Set at the start of every handleConfirm; createReadOnlySession consumes it, so only the
	 * first ReadOnlySessionEvent after a confirm changes a session.
	 */
	boolean readOnlySessionPending = false;

	/**
	 * True until the first onResume ends; the loading dialog is shown only for the sort started
	 * during init, and later resumes re-sort without it.
	 */
	private boolean firstResume = true;

	/**
	 * Registered in onResume and unregistered in onStop, so it reacts only while the screen is in
	 * the foreground. On a group change the group is looked up again by its simple name; a null
	 * result means the current user is no longer a member, so the screen shows a toast and closes.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.ACTION_SECURITY_CHANGED.equals(action)) {
				updateHeaderColor();
			}
			else if (BroadcastActions.ACTION_CONTACTS_CHANGED.equals(action)) {
				refreshList();
			}
			else if (BroadcastActions.ACTION_GROUP_CHANGED.equals(action) && group != null) {
				group = GroupManager.getInstance().getGroupBySimpleName(
						group.getSimpleName());

				if (group == null) {
					getIBaseActivity().showToast(
							ResourceUtils.getString(context,
									R.string.you_not_in_group));
					finishAndClearSelectedData();
				}
				else {
					refreshList();
				}
			}
		}
	};

	/**
	 * 发送确认 dialog
	 */
	private AKeyDialog sendDialog;

	/**
	 * Resolved from the "aim_group" extra in init and looked up again in several loadList branches
	 * and on group broadcasts; it stays null for purposes that have no group, which is why many
	 * branches check it.
	 */
	private Group group;
	/**
	 * purpose of showing the list
	 */
	private String purpose;

	/**
	 * RadioSelectAdapter subclass registered with UserManager in init and unregistered in
	 * onDestroy; its callback override refreshes the confirm button after each selection change.
	 */
	private UserSelectListener selectListener;
	private GroupUserComparator sortComparator;
	/**
	 * When true, each item click clears every selection in UserManager before toggling, so at most
	 * one user stays selected.
	 */
	private boolean radioMode;
	/**
	 * 是否有选择了用户
	 */
	private boolean hasChosen = false;

	/**
	 * 创建群组后转发到新群组
	 */
	GroupCallback groupCallback = new GroupCallback() {
		@Override
		public void onSuccess(@NotNull Group group, @NotNull ChatMessage message) {
		}

		// After CreateGroupTask has created the group, forwards the pending messages to that group
		// as the single target. The other two callbacks do nothing.
		@Override
		public void onSuccess(@NotNull Group group) {
			ArrayList<Object> list = new ArrayList<>();
			list.add(group);
			newTransForm(list);
		}

		@Override
		public void onFailed() {
		}
	};

	/**
	 * Loaded once in initData; loadList checks whether its type is "card" to choose the friend
	 * list without assistant and feedback entries.
	 */
	private ChatMessage tmpMessage;

	/**
	 * Multi-target forwarding mode: caps the selection at 50, makes confirm call
	 * MessageManager.newTransform straight away, and is passed negated to CreateGroupTask.
	 */
	private boolean chooseMore;

	/**
	 * Enables the level chain: the list comes from queryApprovalList, selection is capped by
	 * countMax, and the title follows level61SuoLevel.
	 */
	private boolean is61Suo;
	/**
	 * 61所证明人级别
	 */
	private String level61SuoLevel;
	/**
	 * 61所当前用户
	 */
	private String level61SuoCurUser;
	private TextView addressButton;
	/**
	 * Set by the Enter key or by the throttled text stream; loadList drops entries whose names do
	 * not contain it.
	 */
	String searchKeyword;
	private RxObserver addressObserver;
	private RxObserver groupListObserver;
	/**
	 * The three click observers are disposed in onDestroy.
	 */
	private RxObserver confirmObserver;

	/**
	 * Replaces userList with every value of the map, in the map's iteration order; sortAndRefresh
	 * orders them later. A null map leaves the list as it was. Entries with an empty display name
	 * are still added and only logged.
	 */
	private void loadMembersFromMap(ConcurrentMap<String, GroupUser> map) {
		if (map == null) {
			return;
		}
		userList.clear();
		for (String s : map.keySet()) {
			GroupUser u = map.get(s);
			if (StringUtils.isEmptyString(u.getDisplayName())) {
				Log.w("UserListActivity", "the user display name is empty:" + u.getUser().hashCode() + ",u:" + u);
			}
			userList.add(u);
		}
	}

	/**
	 * A null list leaves userList unchanged; otherwise the contents are replaced while the same
	 * list object is kept.
	 */
	private void setUserList(List l) {
		if (l == null) {
			return;
		}
		userList.clear();
		userList.addAll(l);
	}

	/**
	 * Returns the selected JIDs under "aim_user_list"; overridePendingTransition(0, 0) suppresses
	 * the closing animation.
	 */
	private void returnSelectedJids() {
		// 收集Jids
		Intent data = new Intent();
		data.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
		setResult(RESULT_OK, data);
		finishAndClearSelectedData();
		overridePendingTransition(0, 0);
	}

	/**
	 * Builds the messages to forward for the current purpose; any other purpose gets an empty
	 * list. For "dHJhbnNtaXRfbXNncw==" the variable is replaced by the list MessageManager
	 * returns.
	 */
	private List getTransmitMessages() {
		List list = new ArrayList();
		if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
			ChatMessage msg = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
			list.add(msg);
		}
		else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
			list = MessageManager.getInstance().getWaitingForTransmit();
		}
		else if ("me.chatbot.ak_share_action".equals(purpose)) {
			list.add(GardeRexUtils.generateAKShareMsgByIntent(
					UserManager.getInstance().getUserMe().getJID(),
					"single", getIntent()));
		}
		return list;
	}

	/**
	 * 对选中的用户执行确认动作
	 */
	private Unit handleConfirm(int count) {
		// Set before any branch runs, so a ReadOnlySessionEvent raised by the forward that follows
		// can mark the new session read-only.
		readOnlySessionPending = true;

		if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
			IMMessage.ArticleMsgInfo amk = (IMMessage.ArticleMsgInfo) this.getIntent().getParcelableExtra("a-m-k");
			// One target forwards directly; two or more build an article message and create a
			// group for it.
			if (count == 1) {
				newTransForm((User) selectedUserAdapter.getItem(0));
			}
			else {
				ArrayList<String> userlist = new ArrayList<>();
				Object o;
				for (int i = 0; i < count; i++) {
					o = selectedUserAdapter.getItem(i);
					User user;
					if (o instanceof User) {
						user = (User) o;
					}
					else if (o instanceof GroupUser) {
						user = ((GroupUser) o).getUser();
					}
					else {
						Log.w("UserListActivity", "illegal state");
						continue;
					}
					// Neither the assistant nor a feedback master may be a member of a group, so
					// one such entry cancels the whole group creation.
					if (GardeRexUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(String
								.format(ResourceUtils
												.getString(context,
														R.string.x_exclude_group_member),
										DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user))));
						return Unit.INSTANCE;
					}
					userlist.add(user.getJID());
				}
				ChatMessage msg = MessageManager
						.generateOneArticleMessage(amk,
								"group",
								"tmp-g");
				// The negated chooseMore flag is passed on, together with groupCallback, which
				// forwards to the group once it is created.
				new CreateGroupTask(getIBaseActivity(), userlist, msg, !chooseMore, groupCallback).execute("createGroup");
			}
		}
		else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
			ChatMessage msg = MessageManager
					.getTmpMsg(getIntent()
							.getStringExtra("message.im.key"));
			if (count == 1) {
				newTransForm((User) selectedUserAdapter.getItem(0));
			}
			else {
				ArrayList<String> userJids = new ArrayList<>();
				Object o;
				for (int i = 0; i < count; i++) {
					o = selectedUserAdapter.getItem(i);
					User user;
					if (o instanceof User) {
						user = (User) o;
					}
					else if (o instanceof GroupUser) {
						user = ((GroupUser) o).getUser();
					}
					else {
						Log.w("UserListActivity", "illegal state");
						continue;
					}
					if (GardeRexUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(
								ResourceUtils
										.getString(context,
												R.string.x_exclude_group_member,
												DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user))));
						return Unit.INSTANCE;
					}
					userJids.add(user.getJID());
				}
				new CreateGroupTask(getIBaseActivity(), userJids, msg, !chooseMore, groupCallback).execute("createGroup");
			}
		}
		else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
			if (count == 1) {
				newTransForm((User) selectedUserAdapter.getItem(0));
			}
			else {
				ArrayList<String> userJids = new ArrayList<>();
				Object o;
				for (int i = 0; i < count; i++) {
					o = selectedUserAdapter.getItem(i);
					User user;
					if (o instanceof User) {
						user = (User) o;
					}
					else if (o instanceof GroupUser) {
						user = ((GroupUser) o).getUser();
					}
					else {
						Log.w("UserListActivity", "illegal state");
						continue;
					}
					if (GardeRexUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(
								ResourceUtils
										.getString(context,
												R.string.x_exclude_group_member,
												DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user))));
						return Unit.INSTANCE;
					}
					userJids.add(user.getJID());
				}
				// No message is passed here; setPurpose tells the task that the queued
				// waiting-for-transmit messages are to be forwarded.
				CreateGroupTask t = new CreateGroupTask(getIBaseActivity(), userJids, null, !chooseMore, groupCallback);
				t.setPurpose("dHJhbnNtaXRfbXNncw==");
				t.execute("createGroup-for-transmit-more");
			}
		}
		else if ("select_a_user_transfer".equals(purpose)) {
			// Ownership can go to only one member; two or more only give a toast, and zero does
			// nothing.
			if (count > 1) {
				getIBaseActivity().showToast(
						ResourceUtils.getString(context,
								R.string.transfer_target_too_much));
			}
			else if (count == 1) {
				Object obj = selectedUserAdapter.getItem(0);
				User user;
				if (obj instanceof User) {
					user = (User) obj;
				}
				else if (obj instanceof GroupUser) {
					user = ((GroupUser) obj).getUser();
				}
				else {
					Log.w("UserListActivity", "illegal state");
					return Unit.INSTANCE;
				}
				//群组移交
				transferGroupOwner(group.getMemberByName(user.getName()));
			}
		}
		else if ("voip_call".equals(purpose)) {
			// Conference members are collected by name, not JID. The cap is 31 selected users, so
			// 32 selected gives a toast and no call is launched.
			ArrayList<String> userJids = new ArrayList<>();
			boolean isVideo = getIntent().getBooleanExtra(
					"is_video", false);
			//选择联系人数目超过31人
			if (count > 31) {
				String voipName = isVideo ?
						ResourceUtils.getString(context,
								R.string.video_conf) :
						ResourceUtils
								.getString(context, R.string.audio_conf);

				getIBaseActivity()
						.showToast(
								String.format(ResourceUtils
												.getString(context,
														R.string.video_conf_people_count_limit_hint),
										voipName));
				return Unit.INSTANCE;
			}

			for (int i = 0; i < count; i++) {
				Object o = selectedUserAdapter.getItem(i);
				if (o instanceof User) {
					userJids.add(((User) o).getName());
				}
				else if (o instanceof GroupUser) {
					userJids.add(((GroupUser) o).getName());
				}
			}

			String simpleName = getIntent().getStringExtra(
					"aim_group");
			// simpleName is null when the screen was opened without a group; it is passed through
			// unchanged.
			VoIpManager.getInstance().launchAVConference(userJids,simpleName, isVideo, false);
			finishAndClearSelectedData();
		}
		// 邀请更多人加入到当前电话
		else if ("voip_invite".equals(purpose)) {
			SipCall call = VoIpManager.getInstance().getmCurrentCall();
			ThreeTeeCall threeTeeCall =
					VoIpManager.getInstance()
							.getCurrentThreeTeeCall();
			// With neither a SIP call nor a three-party call active, there is nothing to invite
			// into, so the screen closes.
			if (threeTeeCall == null && call == null) {
				getIBaseActivity().showToast(
						ResourceUtils
								.getString(context,
										R.string.voip_conf_gone));
				finishAndClearSelectedData();
				return Unit.INSTANCE;
			}
			//拉进电话会议的人数
			int inCallCount =
					call != null ? call.callees.size() :
							threeTeeCall.getJoinedUser().size();
			//需要拉进来的人
			ArrayList<String> userJids = new ArrayList<>();
			//超过电话最大人数
			if ((inCallCount + count) > 31) {
				String voipName;
				// The toast names a video conference if either active call is video, otherwise an
				// audio conference.
				if (call != null && call.isVideo) {
					voipName = ResourceUtils
							.getString(context,
									R.string.video_conf);
				}
				else {
					voipName = threeTeeCall != null && threeTeeCall.isVideo() ? ResourceUtils
							.getString(context,
									R.string.video_conf) :
							ResourceUtils
									.getString(context, R.string.audio_conf);

				}
				getIBaseActivity().showToast(
						String.format(ResourceUtils
										.getString(context,
												R.string.video_conf_people_count_limit_hint),
								voipName));
				return Unit.INSTANCE;
			}
			for (int i = 0; i < count; i++) {
				Object o = selectedUserAdapter.getItem(i);
				User user;
				if (o instanceof User) {
					user = (User) o;
				}
				else if (o instanceof GroupUser) {
					user = ((GroupUser) o).getUser();
				}
				else {
					continue;
				}
				userJids.add(user.getName());
			}
			// If both call kinds exist, both receive the invitation.
			if (call != null) {
				VoIpManager.getInstance()
						.inviteNewMemberIntoSipCallConference(
								userJids, call.simpleGroupName);
			}
			if (threeTeeCall != null) {
				VoIpManager.getInstance().
						inviteNewMemberIntoSipCallConference(userJids, threeTeeCall.getSimpleName());
			}

			finishAndClearSelectedData();
		}
		else if ("broadcast".equals(purpose)) {
			returnSelectedJids();
		}
		else if ("block_users".equals(purpose)) {
			// Returns the selected names as a String array under "choose_data" and finishes
			// without notifying the selection listeners. Every selected entry is cast to User.
			String[] chooseData = new String[count];
			for (int i = 0; i < count; i++) {
				Object obj = selectedUserAdapter.getItem(i);
				chooseData[i] = ((User) obj).getName();
			}
			setResult(Activity.RESULT_OK, new Intent().putExtra("choose_data", chooseData));
			finish();
		}
		else {
			// Default path: collects JIDs. An assistant or feedback master is allowed only as the
			// sole target; with two or more selected it aborts with a toast.
			ArrayList<String> userJids = new ArrayList<>();

			for (int i = 0; i < count; i++) {
				Object o = selectedUserAdapter.getItem(i);
				User user;
				if (o instanceof User) {
					user = (User) o;
				}
				else if (o instanceof GroupUser) {
					user = ((GroupUser) o).getUser();
				}
				else {
					continue;
				}

				if (GardeRexUtils.isAKeyAssistant(user.getName())
						|| user.isFeedBackMaster()) {
					// 有AKey小助手/工单提出人 不能发送群消息
					if (count > 1) {
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(
								ResourceUtils.getString(context,
										R.string.x_exclude_group_member,
										DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user))));
						return Unit.INSTANCE;
					}
				}

				userJids.add(user.getJID());

			}
			// Creates a group from the selected JIDs with no message attached.
			if (selectGroupFromMore) {
				new CreateGroupTask(getIBaseActivity(), userJids, (ChatMessage) null, true).execute("createGroup");
			}
			else {
				// The result is set before the outside-send check, so the abort path below leaves
				// this result set while the screen stays open.
				Intent data = new Intent();
				data.putExtra("aim_user_list", userJids);
				setResult(RESULT_OK, data);
				// For an outside send, a multi-target selection that includes the
				// "customerservice" contact is refused; otherwise the shared selection is cleared
				// and the screen finishes.
				if (GardeRexUtils.isOutsideSend(purpose)) {
					// 外部发消息
					User akassistant = UserManager.getInstance()
							.getContacterByUserName(
									"customerservice");
					if (userJids.size() > 1
							&& akassistant != null
							&& userJids.contains(akassistant.getJID())) {
						getIBaseActivity().showToast(
								ResourceUtils.getString(context,
										R.string.multiple_forward_exclude_xiaomi));
						Log.w("UserListActivity", "can't contain akey assistant in multiple user transform");
						return Unit.INSTANCE;
					}
					UserManager.getInstance().clearSelectedUserList();
					finish();
					return Unit.INSTANCE;
				}
				// The level chain finishes with the result set above, clearing the shared
				// selection itself instead of going through the listeners.
				if (is61Suo) {
					UserManager.getInstance().clearSelectedUserList();
					finish();
				}
				else if ("add_group_member".equals(purpose)) {
					// The invitation runs inside GroupDescTask, which shows the inviting text
					// while inviteMembers runs.
					new GroupDescTask(() -> inviteMembers(userJids), R.string.inviteing_group, false, getIBaseActivity())
							.execute("invite-member");
				}
				else {
					finishAndClearSelectedData();
				}
			}
		}
		return Unit.INSTANCE;
	}

	/**
	 * 成员列表对当前用户隐藏
	 */
	private boolean isMemberListHidden() {
		return group != null &&
				!group.isOwnerOrManager(UserManager.getInstance()
						.getUserMe()
						.getName()) && group.isMemberHide();
	}

	private void showHint(String hint) {
		getIBaseActivity().showHintDialog(hint);
	}

	/**
	 * 邀请成员加入已有群组,失败时回退多出的已选成员
	 */
	private void inviteMembers(ArrayList<String> userJids) {
		try {
			String res =
					GroupManager.getInstance().inviteMemberIntoExistGroup(group.getName(),
							userJids);
			if (res != null && !"success".equals(res)) {
				runOnUiThread(() -> {
					showHint(res);
				});
				int maxGroupCount = AppConfigManager.getInstance().getmMaxMemberCount();
				int currentCount = group.getMemberMap().size();
				resetSelectedData(currentCount + userJids.size() - maxGroupCount);
			}
			else {
				finishAndClearSelectedData();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 界面返回
	 */
	private void onBackClick(View v) {
		if(isFromRecent){
			finish();
		}
		else{
			finishAndClearSelectedData();
		}
	}

	/**
	 * 全选
	 */
	private void onSelectAllClick(View v) {
		if (!allSelected) {
			allSelected = true;
			selectAllButton.setText(ResourceUtils.getString(UserListActivity.this, R.string.deselect_all));
			userAdapter.selectAll(false);
		}
		else {
			allSelected = false;
			selectAllButton.setText(ResourceUtils.getString(UserListActivity.this, R.string.select_all));
			userAdapter.deselectAll(false);
		}
		refreshConfirmState();
	}

	/**
	 * 键盘点击搜索
	 */
	private boolean onSearchKey(EditText et_search, View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			searchKeyword = et_search.getText().toString().trim();
			loadList(true);
		}
		return false;
	}

	/**
	 * Toggles one contact. The guards run in order: the transfer repeat-click guard, remote names,
	 * hasChosen, radio reset, then block list. Selecting then applies the 50-entry and level caps
	 * and the "forbidden" tag, and may trigger an immediate action for single-pick purposes.
	 */
	private void onItemClick(AdapterView<?> parent, View view, int position,
	                         long id) {
		int count = selectedUserAdapter.getCount();
		// In transfer mode the first click already starts the transfer, so any click made while
		// something is selected is ignored as a repeat click.
		if ("select_a_user_transfer".equals(purpose) && count >= 1) {
			Log.w("UserListActivity", "is fast click");
			return;
		}
		Log.i("UserListActivity", "item click");

		Object o = userAdapter.getItem(position);
		User u = null;
		if (o instanceof User) {
			u = (User) o;
		}
		else if (o instanceof GroupUser) {
			u = ((GroupUser) o).getUser();
		}
		//过滤不符合要求的组jid不能被选择
		if (u != null
				&& !"broadcast".equals(purpose)
				&& u.getName().contains("#")
				&& u.getName().split("#").length > 1) {
			Log.i("UserListActivity", "is other server user,can't choose");
			return;
		}
		if (hasChosen) {
			Log.w("UserListActivity", "has choose");
			return;
		}
		// In radio mode every existing selection is cleared first, so the click leaves exactly one
		// selected user.
		if (radioMode) {
			UserManager.getInstance().clearAllSelectedUserInList();
		}
		// Blocked accounts cannot join calls, broadcasts, new groups or group invitations; the
		// toast text depends on whether the purpose is a call, a broadcast or a group.
		if ("broadcast".equals(purpose)
				|| "voip_call".equals(purpose)
				|| "voip_invite".equals(purpose)
				|| "create_group".equals(purpose)
				|| "add_group_member".equals(purpose)) {
			if (u != null
					&& UserManager.getInstance().getBlockData().getData()
							.contains(u.getName())) {
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(
						ResourceUtils.getString(this,
								("voip_invite".equals(purpose) || "voip_call"
										.equals(purpose)) ?
										R.string.lng_account_block_alert_4
										:
										"broadcast".equals(purpose) ?
												R.string.lng_account_block_alert_5
												:
												R.string.lng_account_block_alert_2)));
				return;
			}
		}
		// The selection image's tag is read now but checked only when selecting, so a "forbidden"
		// entry can still be deselected.
		String isUserSelected = (String) view
				.findViewById(R.id.is_select_img).getTag();
		// Deselecting skips every cap below.
		if (UserManager.getInstance().isUserSelected(u)) {

			userAdapter.updateSelection(position, false);
		}
		else {
			// count is the number selected before this click, so once 50 are chosen no more are
			// added.
			if (chooseMore && count >= 50) {
				getIBaseActivity().showToast(
						ResourceUtils.getString(context,
								R.string.new_transform_1));
				return;
			}
			// The cap comes from the current user's level in BiometricSettings: 3 for no post or
			// room director, 2 for chief staff, 1 for charge or institute director, and 3 for
			// anything else.
			String level61SuoForward = BiometricSettings.Companion
					.getInstance().getLevel61Suo();
			int countMax = 3;
			if (Garderex.Level.NO_OFFICIAL_POST.name().equals(
					level61SuoForward)
					|| Garderex.Level.ROOM_DIRECTOR.name().equals(level61SuoForward)) {
				countMax = 3;
			}
			else if (Garderex.Level.CHIEF_STAFF.name().equals(
					level61SuoForward)) {
				countMax = 2;
			}
			else if (Garderex.Level.CHARGE_DIRECTOR.name().equals(
					level61SuoForward)
					|| Garderex.Level.INSTITUTE_DIRECTOR
					.name().equals(level61SuoForward)) {
				countMax = 1;
			}
			// nextLevel is one step up the chain from the level this screen selects for; an
			// unknown level leaves it null and no further screen is opened.
			String nextLevel = null;
			if (Garderex.Level.NO_OFFICIAL_POST.name().equals(
					level61SuoLevel)) {
				nextLevel = Garderex.Level.ROOM_DIRECTOR.name();
			}
			else if (Garderex.Level.ROOM_DIRECTOR.name().equals(
					level61SuoLevel)) {
				nextLevel = Garderex.Level.CHIEF_STAFF.name();
			}
			else if (Garderex.Level.CHIEF_STAFF.name().equals(
					level61SuoLevel)) {
				nextLevel = Garderex.Level.CHARGE_DIRECTOR.name();
			}
			else if (Garderex.Level.CHARGE_DIRECTOR.name().equals(
					level61SuoLevel)) {
				nextLevel = Garderex.Level.INSTITUTE_DIRECTOR
						.name();
			}
			else {
				Log.w("UserListActivity", "other level ignore it");
			}
			// Applies only in level-chain mode. Example: with a countMax of 2 and 2 already
			// selected, a third click is refused.
			if (is61Suo) {
				if (count >= countMax) {
					Log.w("UserListActivity",
							"61 suo select only 3 people can choose");
					return;
				}
			}

			if ("forbidden".equals(isUserSelected)) {
				Log.i("UserListActivity", "status is:" + isUserSelected);
				return;
			}
			userAdapter.updateSelection(position, true);
			// 61所接口证明人限制人数
			if (is61Suo && u != null) {
				u.setLevel61Suo(nextLevel);
				if (nextLevel != null && count < countMax - 1) {
					GardeRexUtils
							.start61SuoSelectUserActivity(
									getIBaseActivity(),
									null,
									1,
									false,
									nextLevel,
									u.getName());
				}
			}

			// count 0 means this click made the first selection, so single-pick purposes act at
			// once: a transfer starts, or a card target is returned.
			if ("select_a_user_transfer".equals(purpose) && count == 0) {
				// 执行群主转移接口
				transferGroupOwner(o);
			}
			else if ("select_a_target_send_card".equals(purpose) && count == 0) {
				finishWithUser(u);
			}
			else if ("send_card_select_a_target".equals(purpose) && count == 0) {
				finishWithUser(u);
			}
		}
		refreshConfirmState();

	}

	/**
	 * Tapping a chip in the selected strip passes the object stored as the avatar's tag to
	 * selectListener.callback with isForceSelect false; the override then refreshes the confirm
	 * button. Disabled in level-chain mode and after hasChosen.
	 */
	private void onSelectedItemClick(AdapterView<?> parent, View view, int position,
	                                 long id) {
		if (hasChosen) {
			Log.w("UserListActivity", "has choose");
			return;
		}
		if (is61Suo) {
			return;
		}
		Object object = view.findViewById(R.id.avatar_img).getTag();
		selectListener.callback(object, false);
	}

	/**
	 * Hides the side bar while the soft keyboard is shown
	 */
	private void updateSideBarVisibility() {
		//Gets the height of the decor view
		int screenHeight = getWindow().getDecorView().getHeight();
		//Gets the currently visible display frame
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		//Determines whether the keyboard is displayed based on the ratio of the visible area to the screen height
		if (screenHeight * 2 / 3 > rect.bottom) {
			sideBar.setVisibility(View.GONE);
		}
		else {
			sideBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Long-press on a group member is delegated with the name view and the current group.
	 */
	private boolean onGroupMemberLongClick(View v) {
		return GardeRexUtils.handleGroupMemberLongClick(v.findViewById(R.id.contact_name_txt), group,
				getIBaseActivity());
	}

	/**
	 * Only the first character of the touched letter is used; -1 means no section begins with it,
	 * so the list does not move.
	 */
	private void scrollToSection(String letter) {
		int section = userAdapter
				.getPositionForSection(letter.charAt(0));
		if (section != -1) {
			contactsListView.setSelection(section);
		}
	}

	/**
	 * Confirms the owner transfer. If more than one entry is somehow selected, every selection is
	 * undone and a toast shown. Otherwise a progress dialog opens and TransferOwnerEvent is
	 * posted; the TransferResultEvent handler dismisses that dialog.
	 */
	private void onTransferConfirm(AKeyDialog aKeyDialog, String name, GroupUser user, View v) {
		int userCount = selectedUserAdapter.getCount();
		if (userCount > 1) {// 转移群主时，只能选一人转移
			for (int i = 0; i < userCount; i++) {
				User u = (User) selectedUserAdapter.getItem(i);
				userAdapter
						.updateSelection(group.getMemberByName(u.getName()), false);
			}
			selectedUserAdapter.clear();
			refreshConfirmState();
			getIBaseActivity().showToast(
					ResourceUtils.getString(context,
							R.string.transfer_target_too_much));
		}
		else {
			aKeyDialog.dismiss();
			if (group != null) {
				getIBaseActivity().showPGDialog(ResourceUtils.getString(context,
						R.string.transfering_group_owner) + name);
				EventBus.getDefault().post(
						new TransferOwnerEvent(group.getSimpleName(), user
								.getName()));
			}
			else {
				getIBaseActivity().showToast(
						ResourceUtils.getString(context,
								R.string.group_not_exist_transfer_failed));
			}
		}
	}

	/**
	 * Undoes every selection in the contacts adapter through the group member with the same name,
	 * then empties the selected strip.
	 */
	private void onTransferCancel(AKeyDialog aKeyDialog, View v) {
		aKeyDialog.dismiss();
		int count = selectedUserAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Object object = selectedUserAdapter.getItem(i);
			User u = null;
			if (object instanceof User) {
				u = (User) object;
			}
			else if (object instanceof GroupUser) {
				u = ((GroupUser) object).getUser();
			}
			else {
				Log.w("UserListActivity", "error object:" + object);
				continue;
			}
			userAdapter.updateSelection(group.getMemberByName(u.getName()), false);
		}
		selectedUserAdapter.clear();
		refreshConfirmState();
	}

	private void dismissLoggedOffDialog(View v) {
		loggedOffDialog.dismiss();
	}

	/**
	 * Order matters: intent extras, including group and purpose, are read before any view setup
	 * that tests them, and refreshList near the end creates userAdapter, which the last statement
	 * uses. initData runs only when an intent is present.
	 */
	private void init() {
		TextView go_to_other;
		Intent intent = getIntent();
		String back_text="";
		if (intent != null) {
			isFromRecent = intent.getBooleanExtra("is_from_recent", false);
			purpose = intent.getStringExtra("purpose");
			selectGroupFromMore = intent.getBooleanExtra("select_a_group_from_more", false);
			radioMode = intent.getBooleanExtra("radioMode", false);
			is61Suo = intent.getBooleanExtra("is_61_suo", false);
			level61SuoLevel = intent.getStringExtra("key_61_suo_level");
			level61SuoCurUser = intent.getStringExtra("key_61_suo_cur_user");
			back_text = intent.getStringExtra("extra_back_text");

			group = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));

			removeMe = intent.getBooleanExtra(
					"extra_remove_me", false);
			dataSource = intent.getStringExtra("extra_data_source");
			selectMore = intent.getBooleanExtra(
					"extra_select_more", true);
			chooseMore = intent.getBooleanExtra("is_choose_more", false);
			initData();
		}
		Log.i("UserListActivity", "mperpose is " + purpose);
		// A broadcast starts with an empty waiting-to-forward queue.
		if ("broadcast".equals(purpose)) {
			MessageManager.getInstance().clearWaitingTransmitList();//清空等待转发队列
		}
		selectListener = new RadioSelectAdapter(this, radioMode) {
			@Override
			public void callback(Object obj, boolean isForceSelect) {
				super.callback(obj, isForceSelect);
				refreshConfirmState();
			}
		};


		EventBus.getDefault().register(this);
		titleView = (TextView) findViewById(R.id.tv_title_back);
		selectAllButton = (TextView) findViewById(R.id.tvSelectAll);

		readLayout = findViewById(R.id.read_layout);
		// 只读会话功能打开、当前purpose需要显示、不是广播且不是多选时显示
		boolean isShowReadChack = AppConfigManager.getInstance().readOnlyFuncIsOpean()
				                          && SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose)
									   && !"broadcast".equals(purpose)
				                          && !chooseMore;
		readLayout.setVisibility(isShowReadChack ? View.VISIBLE : View.GONE);
		selectAllReadImage = (ImageView) findViewById(R.id.select_all_read);
		selectAllReadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While the global read-only session setting is on, the box stays checked and
				// cannot be cleared; otherwise each tap flips it.
				if (AppConfigManager.getInstance().isOnlyReadSession()) {
					selectAllReadImage.setImageResource(R.drawable.ic_user_selected);
					onlyReadSelected = true;
				}
				else {
					if (onlyReadSelected) {
						selectAllReadImage.setImageResource(R.drawable.ic_user_unselect);
					}
					else {
						selectAllReadImage.setImageResource(R.drawable.ic_user_selected);
					}
					onlyReadSelected = !onlyReadSelected;
				}

			}
		});
		if (isShowReadChack) {

			// The box starts in the state of the global read-only setting.
			onlyReadSelected = AppConfigManager.getInstance().isOnlyReadSession();
			if (onlyReadSelected) {
				selectAllReadImage.setImageResource(R.drawable.ic_user_selected);
			}
			else {
				selectAllReadImage.setImageResource(R.drawable.ic_user_unselect);
			}
		}

		titleView.setText(ResourceUtils.getString(UserListActivity.this,
				R.string.select_user));
		titleView.setOnClickListener(this::onBackClick);
		// In level-chain mode the title names the level being chosen; otherwise an
		// "extra_back_text" extra replaces the default title.
		if (is61Suo) {
			if (Garderex.Level.NO_OFFICIAL_POST.name().equals(
					level61SuoLevel)) {
				titleView.setText(ResourceUtils.getString(
						this, R.string.select_room_director));
			}
			else if (Garderex.Level.ROOM_DIRECTOR.name().equals(level61SuoLevel)) {
				titleView.setText(ResourceUtils.getString(
						this, R.string.select_chief_staff));
			}
			else if (Garderex.Level.CHIEF_STAFF.name().equals(level61SuoLevel)) {
				titleView.setText(ResourceUtils.getString(
						this,
						R.string.select_charge_director));
			}
			else if (Garderex.Level.CHARGE_DIRECTOR.name().equals(
					level61SuoLevel)) {
				titleView.setText(ResourceUtils
						.getString(
								this,
								R.string.select_institute_director));
			}
		}
		else {
			if (!TextUtils.isEmpty(back_text)) {
				titleView.setText(back_text);
			}
		}
		// Select all is offered only for broadcasts and group invitations.
		if ("broadcast".equals(purpose)||"add_group_member".equals(purpose)) {
			selectAllButton.setVisibility(View.VISIBLE);
			selectAllButton.setOnClickListener(this::onSelectAllClick);
		}
		LinearLayout ensureButtonLayout =
				(LinearLayout) findViewById(R.id.ensure_btn_layout);

		// These purposes act on a single click or only display members, so the confirm bar is
		// hidden.
		if ("select_a_target_send_card".equals(purpose)
				|| "display_whole_group_member".equals(purpose)
				|| "display_unread_member".equals(purpose)
				|| "display_read_member".equals(purpose)
				|| "display_burn_member".equals(purpose)
				|| "select_a_user_transfer".equals(purpose)
				|| "display_unburn_member".equals(purpose)) {
			ensureButtonLayout.setVisibility(View.GONE);
		}
		else {
			ensureButtonLayout.setVisibility(View.VISIBLE);
		}


		EditText et_search = (EditText) findViewById(R.id.et_search);
		et_search.setOnKeyListener((v, keyCode, event) -> onSearchKey(et_search, v, keyCode, event));
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String content = et_search.getText().toString();
				// Caps the search text at 128 characters. Example: pasting 200 characters shows
				// the toast, cuts the text to 128 and puts the cursor at the end.
				if (content != null && content.length() > 128) {
					getIBaseActivity().showToast(
							ResourceUtils
									.getString(context,
											R.string.code_login_10,
											128));
					et_search.setText(content.substring(0, 128));
					et_search.setSelection(
							et_search.getText().length());
				}

			}

		});
		// RxBinding's textChanges emits the current text as soon as it is subscribed, which
		// skipFirst discards. throttleLast keeps the newest text in each 300 ms window, and
		// refreshList reloads with onlySearchMsg false.
		clickDispoable = RxTextView.textChanges(et_search).toFlowable(BackpressureStrategy.LATEST).throttleLast(300, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<CharSequence>() {
					boolean skipFirst = true;

					@Override
					public void accept(CharSequence charSequence) throws Exception {
						if (skipFirst) {
							skipFirst = false;
							return;
						}
						if (charSequence == null) {
							searchKeyword = null;
						}
						else {
							searchKeyword = charSequence.toString();
						}
						refreshList();
					}
				});
		addressButton = (TextView) findViewById(R.id.go_to_other);
		go_to_other = (TextView) findViewById(R.id.go_to_address);
		ImageView line = (ImageView) findViewById(R.id.go_to_address_line);
		if ("create_group".equals(purpose) | "select_any_users".equals(purpose) && selectGroupFromMore) {
			// Opens AddressBookActivity with the same purpose; clicks within 500 ms are dropped.
			addressObserver =
					new RxObserver() {

						@Override
						public void onNext(@NonNull Object o) {
							Intent intent = new Intent(context, AddressBookActivity.class);
							intent.putExtra("purpose", purpose);
							startActivity(intent);
						}
					};
			RxView.clicks(go_to_other).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(addressObserver);
		}
		if ("add_group_member".equals(purpose)
				|| "select_any_users".equals(purpose)) {

			if (!is61Suo) {
				addressButton
						.setText(ResourceUtils
								.getString(context,
										R.string.select_from_address));
			}
			if (!AppConfigManager.getInstance()
					.isShowAddress()) {
				addressButton.setVisibility(View.GONE);
			}

			// select_any_users passes the forbidden list and radio mode and expects request 16;
			// group invitations pass the group's simple name and expect request 24. Both reach the
			// default result branch.
			groupListObserver =
					new RxObserver() {

						@Override
						public void onNext(Object o) {
							if (group == null) {
								Log.w("UserListActivity", "group is null");
							}

							Intent intent = new Intent(
									UserListActivity.this,
									AddressBookActivity.class);
							intent.putExtra("purpose", purpose);
							if("select_any_users".equals(purpose)){
								intent.putExtra("forbidden_list", getIntent()
										.getStringArrayListExtra("forbidden_list"));
								intent.putExtra("radioMode", radioMode);
								startActivityForResult(intent, 16);
							}
							else{
								intent.putExtra("group_simplename",group.getSimpleName());
								startActivityForResult(intent, 24);
							}

						}
					};
			RxView.clicks(addressButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(groupListObserver);
		}
		else {
			// Reuses this activity's own intent, with setClass changing its target, so every
			// original extra travels to GroupListActivity. The request code chosen here decides
			// the onActivityResult branch: 6 returns the JIDs, 22 handles a group target, and the
			// others take the default branch.
			groupListObserver =
					new RxObserver() {

						@Override
						public void onNext(Object o) {
							String message_type = getIntent().getStringExtra("message_type");
							Intent intent = getIntent();
							intent.setClass(context, GroupListActivity.class);
							intent.putExtra("is_choose_more", chooseMore);

							if (getIntent().getBooleanExtra("message_forwarding", false)) {

								intent.putExtra("message_forwarding", true);
								intent.putExtra("message_type", message_type);
								startActivityForResult(intent, 22);
							}
							else if ("select_a_target_send_card".equals(purpose)) {

								intent.putExtra("purpose", "select_a_target_send_card");
								startActivityForResult(intent, 22);
							}
							else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {

								intent.putExtra("purpose", purpose);
								intent.putExtra("a-m-k", (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
								startActivityForResult(intent, 29);
							}
							else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {

								intent.putExtra("purpose", purpose);
								intent.putExtra("message.im.key",
										getIntent().getStringExtra("message.im.key"));
								startActivityForResult(intent, 31);
							}
							else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {

								intent.putExtra("purpose", purpose);
								startActivityForResult(intent, 19);
							}
							else if ("send_card_select_a_target".equals(purpose)) {
								intent.putExtra("purpose", "send_card_select_a_target");
								startActivityForResult(intent, 22);
							}
							else if ("broadcast".equals(purpose)) {
								intent.putExtra("purpose", purpose);
								startActivityForResult(intent, 6);
							}
							else if ("outside_send".equals(purpose)) {
								intent.putExtra("purpose", purpose);
								startActivityForResult(intent, 27);
							}
							else if ("me.chatbot.ak_share_action".equals(purpose)) {
								intent.putExtra("purpose", purpose);
								intent.putExtra("ak-data",
										getIntent().getStringExtra("ak-data"));
								startActivityForResult(intent, 30);
							}
							else {
								// For unlisted purposes the group list opens and this screen
								// closes, unless the group was picked from the more menu.
								startActivityForResult(intent, 22);
								if (!selectGroupFromMore) {
									finishAndClearSelectedData();
								}
							}
						}
					};
			RxView.clicks(addressButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(groupListObserver);
		}
		confirmButton = (TextView) findViewById(R.id.confirm_btn);
		// Confirm stays disabled and dimmed until refreshConfirmState sees a selection.
		confirmButton.setClickable(false);
		confirmButton.setAlpha(0.7f);
		confirmObserver = new RxObserver() {
			@Override
			public void onNext(Object o) {

				int count = selectedUserAdapter.getCount();
				//选择建群未必需要点选好友,所以没有选择时建群动作还是执行
				if ("create_group".equals(purpose)||count!=0) {

					if (!GardeRexUtils.checkIsConnected()) {
						return;
					}
					// Multi-target forwarding skips the read-only checks and dialogs and forwards
					// straight away; on success the member-choosing screens are closed.
					if (chooseMore) {
						MessageManager.getInstance().newTransform(
								UserListActivity.this,
								getTransmitMessages(), new Object[] {
										getIntent().getType(),
										(Uri) getIntent().getParcelableExtra(
												Intent.EXTRA_STREAM),
										getIntent() },
								new TransformCallback() {
									@Override
									public void onSuccess() {
										runOnUiThread(() -> showForwardSuccess());
									}

									@Override
									public void onFailed() {
										runOnUiThread(() -> showForwardingFailed());
									}
									private void showForwardSuccess(){
										AKApplication.closeChooseMemberActivity();
										getIBaseActivity().showToast(
												ResourceUtils.getString(
														context,
														R.string.new_transform_8));
									}
									private void showForwardingFailed(){
										getIBaseActivity()
												.showToast(
														ResourceUtils.getString(
															AKApplication.getResourceForString(),
																R.string.forwarding_failed));

									}
								}, null, chooseMore);

						return;
					}
					// Null when the forward is not for a single stored message; the queued-list
					// and shared-stream checks below cover that case.
					ChatMessage chatmsg = MessageManager.getTmpMsg(getIntent()
							.getStringExtra("message.im.key"));
					final String broadCastName = ForwardHelper.getBroadcastName(selectedUserAdapter.getSelectedJids());
					Log.i("UserListActivity", "will do call back");

					boolean onlyReadSession;
					try {
						onlyReadSession = AppConfigManager.getInstance()
								.isOnlyReadSession();
					}
					catch (Exception e) {
						e.printStackTrace();
						return;
					}
					try {
						// 只读会话时检查待转发的文件是否可以浏览
						if (onlyReadSession) {

							if (chatmsg != null) {
								Attachment attachment = chatmsg.getAttachment();

								if (attachment != null) {
									String fileName = attachment.getSrcUri();
									if (!TextUtils.isEmpty(fileName)) {
										if ("image".equals(chatmsg.getType())) {
											fileName = fileName + ".jpg";
										}
										else if ("video".equals(chatmsg.getType())) {
											fileName =
													fileName + ".mp4";
										}
										boolean isDir = "directory".equals(attachment.getAkcType());
										if (!FileUtil.judgeCanReviewByFileName(fileName, isDir)) {
											AKeyDialog notViewDialog = new AKeyDialog(UserListActivity.this);
											notViewDialog.setTitle(
													ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
											notViewDialog.setMessage(
													ResourceUtils.getString(context, R.string.transForm_dialog_hint_content1));
											notViewDialog.setPositiveButton(
													ResourceUtils.getString(context, R.string.ok),
													v -> {
														notViewDialog.dismiss();
													});
											notViewDialog.show();
											return;
										}
									}
									else {
										Log.i("UserListActivity", "readstatus filename is null or " + fileName);
									}
								}
								else {
									Log.i("UserListActivity", "readstatus attachment is null or " + attachment);
								}

							}
							else {
								// For the queued list, unreviewable messages are collected. If all
								// of them fail, an info dialog ends the flow; if only some fail,
								// the user can cancel or choose transmit, which removes the
								// failures from the queued list and then confirms.
								List<ChatMessage> msgs = MessageManager.getInstance().getWaitingForTransmit();
								List<ChatMessage> invalidList = new ArrayList<>();
								if (msgs != null && msgs.size() > 0) {
									ChatMessage chatMessage;
									for (int i = 0; i < msgs.size(); i++) {
										chatMessage = msgs.get(i);
										Attachment attachment = chatMessage.getAttachment();
										if (attachment != null) {
											String fileName = attachment.getFilename();
											if (!TextUtils.isEmpty(fileName)) {
												if ("image".equals(chatMessage.getType())) {
													fileName = fileName + ".jpg";
												}
												else if ("video".equals(chatMessage.getType())) {
													fileName = fileName + ".mp4";
												}
												boolean isDir = "directory".equals(attachment.getAkcType());
												if (!FileUtil.judgeCanReviewByFileName(fileName, isDir)) {
													invalidList.add(chatMessage);
												}
											}
										}
									}
									//只要不可浏览的文件大于0个时进入对话框
									if (invalidList.size() > 0) {
										AKeyDialog notViewDialog = new AKeyDialog(UserListActivity.this);
										//如果当前队列中没有可以浏览的文件
										if (invalidList.size() == msgs.size()) {
											notViewDialog.setTitle(
													ResourceUtils.getString(
															context,
															R.string.transForm_dialog_hint_title));
											notViewDialog.setMessage(
													ResourceUtils
															.getString(
																	context,
																	R.string.transForm_dialog_hint_content1));
											notViewDialog.setPositiveButton(
													ResourceUtils.getString(
															context,
															R.string.ok),
													v -> {
														notViewDialog.dismiss();
													});
											notViewDialog.show();
											return;
										}
										else {
											notViewDialog.setTitle(
													ResourceUtils.getString(
															context,
															R.string.transForm_dialog_hint_title));
											notViewDialog.setMessage(
													ResourceUtils
															.getString(
																	context,
																	R.string.transForm_dialog_hint_content2));
											notViewDialog.setPositiveButton(
													ResourceUtils.getString(
															context,
															R.string.cancel),
													v -> {
														notViewDialog.dismiss();
													});
											notViewDialog.setNegativeButton(
													ResourceUtils.getString(
															context,
															R.string.transmit),
													v -> {
														notViewDialog.dismiss();
														msgs.removeAll(invalidList);
														ForwardHelper.forwardConfirm(getIBaseActivity(), broadCastName, purpose, chatmsg, () -> confirmTransmit(count));
													});
											notViewDialog.show();
											return;
										}

									}

								}
								else {
									// With no queue, a shared EXTRA_STREAM file is checked by its
									// resolved path.
									Intent intent = getIntent();
									Uri stream =
											intent.getParcelableExtra(Intent.EXTRA_STREAM);
									if (stream != null) {
										boolean canReView =
												FileUtil.judgeCanReviewByFileName(FileUtil.getPath(
														UserListActivity.this,
														stream), false);
										if (!canReView) {
											AKeyDialog notViewDialog = new AKeyDialog(UserListActivity.this);
											notViewDialog.setTitle(
													ResourceUtils.getString(
															context,
															R.string.transForm_dialog_hint_title));
											notViewDialog.setMessage(
													ResourceUtils.getString(
															context,
															R.string.send_dialog_hint_content1));
											notViewDialog.setPositiveButton(
													ResourceUtils.getString(
															context,
															R.string.ok),
													v -> {
														notViewDialog.dismiss();
													});
											notViewDialog.show();
											return;
										}
									}
								}
							}
						}
					}
					catch (Exception e) {
						try {
							GardeRexUtils.logException(e);
						}
						catch (Exception e1) {
							e1.printStackTrace();
							return;
						}
					}

					try {
						// With read-only chosen, a custom send dialog replaces forwardConfirm. An
						// empty or multi-name tip, with names joined by "、", gets the user's own
						// nickname in front. Any string longer than 15 characters becomes its
						// first 12 plus "...", for example 20 characters become 15.
						if (onlyReadSelected) {
							String names = ForwardHelper.getConfirmTip(UserListActivity.this, purpose, chatmsg, broadCastName, true);
							String str;
							if (TextUtils.isEmpty(names) || names.contains("、")) {
								str = UserManager.getInstance().getUserMe().getNickName() + "、" + names;
								if (str.length() > 15) {
									//最后3个用省略号展示
									str = str.substring(0, 12) + "...";
								}
								str = ResourceUtils.getString(context, R.string.new_transform_4, str);

							}
							else {
								if (names.length() > 15) {
									//最后3个用省略号展示
									names = names.substring(0, 12) + "...";
								}
								str = ResourceUtils.getString(context, R.string.only_read_send_one, names);
							}
							showConfirmDialog(str, null, count);
							return;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// Normal path: ForwardHelper shows its confirmation and calls handleConfirm
					// with the count captured at the click.
					ForwardHelper.forwardConfirm(getIBaseActivity(),broadCastName,purpose,chatmsg,() -> confirmTransmit(count));
				}
			}

			private Unit confirmTransmit(int count) {
				return handleConfirm(count);
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
				Log.w("UserListActivity", "check error");
			}
		};
		// Taps within 2 seconds of an accepted tap are dropped, so one confirm cannot start twice.
		RxView.clicks(confirmButton).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe(confirmObserver);
		contactsListView = (ListView) findViewById(R.id.contacts_list);
		contactsListView.setOnItemClickListener(this::onItemClick);
		// SelectedUserAdapter wraps UserManager's shared selected list, so selections made through
		// the contacts adapter show up in the strip.
		UserManager.getInstance().registerUserSelectListener(selectListener);
		HorizontalListView selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
		selectedUserAdapter = new SelectedUserAdapter(UserListActivity.this,
				UserManager.getInstance().getSelectedUserList());
		selectedUserList.setAdapter(selectedUserAdapter);
		selectedUserList.setOnItemClickListener(this::onSelectedItemClick);
		sortComparator = new GroupUserComparator(true);

		refreshList();
		// 软键盘弹出后屏幕可视高度变小,据此隐藏侧边栏
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(
						this::updateSideBarVisibility);
		// userAdapter exists here because the refreshList call above created it.
		userAdapter.setNeedShowOnlyRead(SessionManager.getInstance().
				isShowOnlyReadIconByPurpose(purpose));
	}

	private void initData() {
		tmpMessage = MessageManager.getTmpMsg(getIntent().getStringExtra
				("message.im.key"));
	}

	/**
	 * Sorts with the comparator, then moves the owner and managers to the front, tagging their
	 * group role on the shared GroupUser objects. Example: sorted [A, B owner, C manager, D] gives
	 * admins [B, C] and the result [B, C, A, D]. Each owner is inserted at index 0, so with
	 * several owners the last one found comes first.
	 */
	private void sortUsers(ObservableEmitter e){
		// Sorts a copy of the snapshot taken on the main thread, because this runs on the io
		// scheduler while the main thread may replace userList.
		ArrayList users= new ArrayList<>(sortSnapshot);
		Collections.sort(users, sortComparator);
		List adminList = null;
		if (group != null) {
			for (Object tmp : users) {
				if (tmp instanceof GroupUser) {
					if (group.isOwner(((GroupUser) tmp).getName())) {
						if (adminList == null) adminList = new ArrayList();
						((GroupUser) tmp).setGroupRole("group_owner");
						adminList.add(0, tmp);
					}
					else if (group.isOwnerOrManager(((GroupUser) tmp).getName())) {
						if (adminList == null) adminList = new ArrayList();
						((GroupUser) tmp).setGroupRole("group_manager");
						adminList.add(tmp);
					}
				}
			}
		}
		if (adminList != null) {
			users.removeAll(adminList);
			users.addAll(0, adminList);
		}
		e.onNext(users);
		e.onComplete();
	}
	/**
	 * The level chain loads its own list, so nothing happens here. An unknown data source leaves
	 * userList as it was, and a missing group for member lists returns before removeMe is applied.
	 */
	private void loadDefaultList() {
		if (is61Suo) return;
		if (TextUtils.isEmpty(dataSource)) {
			dataSource = "ds_friend_list";
		}
		switch (dataSource) {
			case "ds_friend_list":
				List<User> l = UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack();
				setUserList(l);
				break;
			case "ds_group_members":
				if (group == null) {
					Log.e("UserListActivity","the group is null groupkey is " + getIntent().getStringExtra("aim_group"));
					return;
				}
				loadMembersFromMap(group.getMemberMap());
				break;
			default:
				break;
		}
		if (removeMe) {
			removeSelfFromList();
		}
	}

	/**
	 * Shows the selection count on the button, for example "confirm (3)". Create-group keeps it
	 * enabled even at zero; other purposes disable and dim it at zero.
	 */
	private void refreshConfirmState() {
		int count = selectedUserAdapter.getCount();
		if (count > 0) {
			confirmButton.setText(String.format(ResourceUtils.getString(context, R.string.confirm_x), count));
		}
		else {
			confirmButton.setText(ResourceUtils.getString(context, R.string.confirm));
		}
		if ("create_group".equals(purpose)) {
			confirmButton.setClickable(true);
			confirmButton.setAlpha(1.0f);
		}
		else if (count == 0) {
			confirmButton.setClickable(false);
			confirmButton.setAlpha(0.7f);
		}
		else {
			confirmButton.setClickable(true);
			confirmButton.setAlpha(1.0f);
		}
		userAdapter.notifyDataSetChanged();
		selectedUserAdapter.notifyDataSetChanged();
	}

	private void refreshList() {
		loadList(false);
	}
	/**
	 * Rebuilds userList for the purpose, applies the search keyword, builds a new ContactsAdapter
	 * with the forbidden names for that purpose, sets visibility, then sorts. onlySearchMsg is
	 * true only when the Enter key started the search.
	 */
	private void loadList(boolean onlySearchMsg) {
		boolean callAudioVoip = "voip_call".equals(purpose);
		int unread = 0;
		if (purpose == null) {
			setUserList(UserManager.getInstance().getFriendList());
		}
		else if ("select_a_user_at".equals(purpose)
				|| "select_a_user_transfer".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			if (group != null) {
				loadMembersFromMap(group.getMemberMap());
			}
			removeSelfFromList();
		}
		else if ("display_whole_group_member".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			if (group != null) {
				loadMembersFromMap(group.getMemberMap());
			}
			int maxCount =
					AppConfigManager.getInstance().getmMaxMemberCount();
			if (AppConfigManager.getInstance().isPublicDisplayMucroomCount()) {
				titleView
						.setText(String.format(
								ResourceUtils.getString(
										context,
										R.string.all_group_member),
								userList.size(), maxCount));
			}
			else {
				titleView.setText(ResourceUtils
						.getString(context,
								R.string.all_group_member_no));
			}
		}
		else if ("display_read_member".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			userList.clear();
			userList.addAll(GroupManager.getInstance().getUnreadMembers());
			// unread first holds the member count shown in the title, then a fixed value that the
			// display branch ORs with 1 to form the adapter's mode argument.
			unread = userList.size();
			titleView.setText(String.format(
					ResourceUtils.getString(context,
							R.string.unread_preson_counts),
					unread));
			unread = 768;
		}
		else if ("display_unread_member".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			userList.clear();
			userList.addAll(GroupManager.getInstance().getReadMembers());
			unread = userList.size();
			titleView.setText(String.format(
					ResourceUtils.getString(context,
							R.string.read_preson_counts),
					unread));
			unread = 256;
		}
		else if ("display_unburn_member".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			userList.clear();
			userList.addAll(GroupManager.getInstance().getUnreadMembers());
			unread = userList.size();
			titleView.setText(String.format(
					ResourceUtils.getString(context,
							R.string.unburn_preson_counts),
					unread));
			unread = 1024;
		}
		else if ("display_burn_member".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			userList.clear();
			userList.addAll(GroupManager.getInstance().getReadMembers());
			unread = userList.size();
			titleView.setText(String.format(
					ResourceUtils.getString(context,
							R.string.burn_preson_counts),
					unread));
			unread = 512;
		}
		else if ("for_expedite".equals(purpose)) {
			group = GroupManager.getInstance().getGroupBySimpleName(
					getIntent().getStringExtra("aim_group"));
			userList.clear();
			List<String> jidList = getIntent().getStringArrayListExtra(
					"names_key");
			userList.addAll(UserManager.getInstance().getUserListByNameList(jidList));
			titleView.setText((ResourceUtils.getString(context,
					R.string.select_user)));
		}
		else if ("select_a_target_send_card".equals(purpose)) {
			setUserList(UserManager.getInstance()
					.getFriendListExceptAKAssistantAndFeedBack());
		}
		else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
			setUserList(UserManager.getInstance()
					.getFriendListExceptAKAssistantAndFeedBack());
		}
		else if ("broadcast".equals(purpose)) {
			setUserList(UserManager.getInstance()
					.getFriendListExceptAKAssistantAndFeedBack());
		}

		else if ("send_card_select_a_target".equals(purpose)) {
			setUserList(UserManager.getInstance()
					.getFriendListExceptAKAssistantAndFeedBack());
		}
		else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)
				&& tmpMessage != null
				&& "card".equals(tmpMessage.getType())) {
			setUserList(UserManager.getInstance()
					.getFriendListExceptAKAssistantAndFeedBack());
		}
		else if ("outside_send".equals(purpose)) {
			setUserList(UserManager.getInstance().getFriendList());
		}
		else if (callAudioVoip) {
			// 获取通知人员列表
			String simpleName = getIntent().getStringExtra(
					"aim_group");
			if (TextUtils.isEmpty(simpleName)) {
				setUserList(UserManager.getInstance()
						.getFriendListExceptAKAssistantAndFeedBack());
			}
			else {
				group = GroupManager.getInstance().getGroupBySimpleName(
						simpleName);
				// Group members are loaded for calls only when the list is not hidden or the user
				// searched explicitly, and the current user is taken out.
				if (onlySearchMsg || !isMemberListHidden()) {
					loadMembersFromMap(group.getMemberMap());
					userList.remove(group.getMemberByName(AppConfigManager
							.getInstance().getUsername()));
				}
			}
		}
		else if ("voip_invite".equals(purpose)) {
			// 获取通话成员信息
			String simpleName = getIntent().getStringExtra(
					"aim_group");
			if (TextUtils.isEmpty(simpleName)) {
				setUserList(UserManager.getInstance()
						.getFriendListExceptAKAssistantAndFeedBack());
			}
			else {
				group = GroupManager.getInstance().getGroupBySimpleName(
						simpleName);
				if (onlySearchMsg || !isMemberListHidden()) {
					loadMembersFromMap(group.getMemberMap());
					userList.remove(group.getMemberByName(AppConfigManager
							.getInstance().getUsername()));
				}
			}
		}
		else {
			if ("add_group_member".equals(purpose)) {
				// 获取群组
				group = GroupManager.getInstance().getGroupBySimpleName(
						getIntent().getStringExtra("aim_group"));
			}
			loadDefaultList();
		}

		sideBar = (SideBar) findViewById(R.id.sidebar_view);
		// Filters userList in place. A User whose phone contains the lower-cased keyword is kept
		// whatever its name; entries of other types are kept. Example: keyword "li" keeps "Alice",
		// since "alice" contains "li".
		if (!TextUtils.isEmpty(searchKeyword)) {
			//用户搜索
			for (Iterator<?> iterator = userList.iterator(); iterator
					.hasNext(); ) {
				Object obj = iterator.next();
				String name;
				if (obj instanceof GroupUser) {
					name = ((GroupUser) obj).getDisplayName();
				}
				else if (obj instanceof User) {
					if (((User) obj).getPhone() != null) {
						if (((User) obj).getPhone().contains(
								searchKeyword.toLowerCase())) {
							continue;
						}
					}
					name = ((User) obj).getDisplayName();
				}
				else {
					continue;
				}
				// 如果隐藏成员列表,群成员只查询备注,实名,群昵称
				if (isMemberListHidden() && onlySearchMsg && callAudioVoip) {
					if (obj instanceof GroupUser) {
						GroupUser gu = (GroupUser) obj;
						String markName = gu.getUser().getRemarkNickName();
						String nickName = gu.getmNickname();
						String realName = gu.getUser().getNickName();
						if (!(searchKeyword.equalsIgnoreCase(markName)
								|| searchKeyword.equalsIgnoreCase(nickName) || searchKeyword
									.equalsIgnoreCase(realName))) {
							iterator.remove();
						}
					}
					else {
						Log.debug("UserListActivity", "obj is not GroupUser");
					}
				}
				else {
					if (!name.toLowerCase().contains(searchKeyword.toLowerCase())) {
						iterator.remove();
					}
				}
			}
		}

		// Existing group members and blocked accounts are passed as the names that cannot be
		// chosen.
		if (group != null && "add_group_member".equals(purpose)) {
			ArrayList<String> _list = group.getMemberListName();
			_list.addAll(UserManager.getInstance().getBlockData().getData());
			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, _list, group);
		}
		else if ("select_any_users".equals(purpose)) {
			ArrayList<String> list = getIntent().getStringArrayListExtra(
					"forbidden_list");
			userAdapter = new ContactsAdapter(UserListActivity.this, userList,
					2, null, list, group);
		}
		else if ("for_expedite".equals(purpose)) {
			ArrayList<String> list = getIntent().getStringArrayListExtra(
					"forbidden_list");
			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, list, group);
		}
		else if ("select_a_user_at".equals(purpose)) {
			ArrayList<String> list = getIntent().getStringArrayListExtra(
					"forbidden_list");
			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, list, group);
		}
		else if ("voip_invite".equals(purpose)) {
			final SipCall call = VoIpManager.getInstance().getmCurrentCall();
			ThreeTeeCall threeTeeCall =
					VoIpManager.getInstance().getCurrentThreeTeeCall();
			// People already in the call, plus blocked accounts, cannot be picked again; only SIP
			// callees still in the room count.
			ArrayList<String> toChats = new ArrayList<>();
			if (call != null && call.callees != null) {
				for (CallParty callParty : call.callees) {
					if (callParty.isInRoom()) {
						toChats.add(callParty.name);
					}
				}
			}
			else if (threeTeeCall != null && threeTeeCall.getJoinedUser() != null) {
				for (CallParty callParty : threeTeeCall.getJoinedUser()) {
					toChats.add(callParty.name);
				}
			}
			toChats.addAll(UserManager.getInstance().getBlockData().getData());

			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, toChats, group);
		}
		else if (group != null
				&& ("display_whole_group_member".equals(purpose)
				|| "display_read_member".equals(purpose)
				|| "display_unread_member".equals(purpose)
				|| "display_unburn_member".equals(purpose)
				|| "display_burn_member".equals(purpose))) {
			// Display-only member lists get read timestamps for the message, owner and manager
			// splitting, long-press handling and click handling; owners and managers also get the
			// force flag on the full member list.
			String messageKey = getIntent().getStringExtra("msg_key");

			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList,
					unread | 1, null,
					group.getBanSpeakMembers(), group);
			userAdapter.initTimeMap(MessageManager.getInstance()
					.getTimestampData(messageKey));
			userAdapter.setSplitGroupOwnerAndManager(true);
			userAdapter.setGroupMemberLongClickListener(this::onGroupMemberLongClick);
			userAdapter.setOnClickListener(new GroupClickListener(UserListActivity.this, group.getName()));
			if ("display_whole_group_member".equals(purpose)) {
				userAdapter.setForce(group
						.isOwnerOrManager(UserManager.getInstance()
								.getUserMe().getName()));
			}
		}
		else if ("block_users".equals(purpose)
				|| "voip_call".equals(purpose)
				|| "broadcast".equals(purpose)) {
			ArrayList<String> blocked = new ArrayList<>(UserManager
					.getInstance().getBlockData().getData());
			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, blocked, null);
			if("broadcast".equals(purpose))userAdapter.setBroadCast(true);
		}
		else {
			userAdapter = new ContactsAdapter(UserListActivity.this,
					userList, 2, null, null, group);
		}
		LinearLayout noContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
		if (getIntent().getBooleanExtra("select_a_group",
				false)
				|| getIntent().getBooleanExtra(
				"message_forwarding", false)
				|| "outside_send".equals(purpose)
				|| "broadcast".equals(purpose)
				|| "select_a_target_send_card".equals(purpose)) {
			// For these purposes the empty-list layout is never shown; the side bar hides only
			// when the list has exactly one entry.
			if (userList.size() == 1) {
				sideBar.setVisibility(View.GONE);
			}
			else {
				sideBar.setVisibility(View.VISIBLE);
			}
			updateAddressButton();
		}
		else {
			if (userList.size() == 0) {
				noContactsLayout.setVisibility(View.VISIBLE);
				sideBar.setVisibility(View.GONE);
				contactsListView.setVisibility(View.GONE);
			}
			else {
				noContactsLayout.setVisibility(View.GONE);
				sideBar.setVisibility(View.VISIBLE);
				contactsListView.setVisibility(View.VISIBLE);
			}

			if (selectGroupFromMore || "send_card_select_a_target".equals(purpose)
					|| "dHJhbnNtaXQtYQ==".equals(purpose)
					|| "dHJhbnNtaXRfbXNncw==".equals(purpose)
					|| "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
				updateAddressButton();
			}
			else {
				if ("add_group_member".equals(purpose)|| "select_any_users".equals(purpose)) {
					if (is61Suo) {
						addressButton.setVisibility(View.GONE);
					}
					else {
						updateAddressButton();
					}
				}
				else {
					addressButton.setVisibility(View.GONE);
				}
			}
		}
		// Outside the level chain the new adapter is attached and sorted now. In the chain, the
		// approval list is fetched on io, replaces userList on the main thread, and a new adapter
		// is built from it.
		if (!is61Suo) {
			userAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
			contactsListView.setAdapter(userAdapter);
			sortAndRefresh(firstResume);
		}
		else {
			getIBaseActivity().showPGDialog(R.string.waiting);
			UserManager.getInstance()
					.queryApprovalList(level61SuoCurUser)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new RxObserver<List<User>>() {
						@Override
						public void onComplete() {
							super.onComplete();
							getIBaseActivity().dismissPGDialog();
						}

						@Override
						public void onNext(List<User> users) {
							// onDestroy sets userList to null, so a late result after the screen
							// is gone is dropped.
							if (userList == null) {
								return;
							}
							userList.clear();
							userList.addAll(users);
							ArrayList<String> list = getIntent()
									.getStringArrayListExtra(
											"forbidden_list");
							userAdapter = new ContactsAdapter(
									UserListActivity.this, userList, 2,
									null, list, group);
							userAdapter.setNeedShowOnlyRead(SessionManager.getInstance().
									isShowOnlyReadIconByPurpose(purpose));
							contactsListView
									.setAdapter(userAdapter);
							contactsListView
									.setVisibility(View.VISIBLE);
							noContactsLayout
									.setVisibility(View.GONE);
							sideBar.setVisibility(View.VISIBLE);
							sortAndRefresh(firstResume);
						}
					});
		}

		// 设置右边触摸监听
		TextView dialog = (TextView) findViewById(R.id.alphabetic_txt);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(this::scrollToSection);
		refreshConfirmState();
	}

	private void updateHeaderColor() {
		View v = findViewById(R.id.main_head);


		// The header and title colours follow the security state; the theme-aware getColor
		// overload is used from Android N on.
		if (AKeyManager.isSecurity()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress,null));
			else v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleView.setBackgroundResource(R.drawable.sec_title_selector);
		}
		else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress,null));
            else v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	/**
	 * Removes the first entry whose name equals the logged-in username, if any.
	 */
	private void removeSelfFromList() {
		int index = -1;
		User u = null;
		for (int i = 0; i < userList.size(); i++) {
			Object o = userList.get(i);
			if (o instanceof User) {
				u = (User) o;
			}
			else if (o instanceof GroupUser) {
				u = ((GroupUser) o).getUser();
			}
			if (u != null
					&& u.getName().equals(
					AppConfigManager.getInstance().getUsername())) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			userList.remove(index);
		}
	}

	/**
	 * finish to chat activity
	 *
	 * @param user user
	 */
	private void finishWithUser(User user) {
		// No user finishes without a result; the assistant also finishes without one.
		if (user == null) {
			finish();
			return;
		}
		if (!GardeRexUtils.isAKeyAssistant(user.getName())) {
			Intent data = new Intent();
			data.putExtra("ucg-n",
					user.getName());
			data.putExtra("select_a_chat",
					"single");
			setResult(Activity.RESULT_OK, data);

		}
		finish();
	}

	/**
	 * The button's current text shows which role it has. Later rules override earlier ones:
	 * picking from the more menu, selectMore false, or a disabled address book with the address
	 * text all hide it.
	 */
	private void updateAddressButton() {
		if (!ResourceUtils.getString(context,
				R.string.select_from_address).equals(
				addressButton.getText().toString()) && !is61Suo) {
			addressButton.setVisibility(View.VISIBLE);
		} else {
			addressButton.setVisibility(View.GONE);
		}
		if (selectGroupFromMore) {
			addressButton.setVisibility(View.GONE);
		}
		if (!selectMore) {
			addressButton.setVisibility(View.GONE);
		}
		if (!AppConfigManager.getInstance().isShowAddress()
				&& ResourceUtils.getString(context,
				R.string.select_from_address).equals(
				addressButton.getText().toString())) {
			addressButton.setVisibility(View.GONE);
		}
	}

	private void showConfirmDialog(String title, final String message,
	                               final int count) {
		sendDialog = new AKeyDialog(UserListActivity.this);
		// With no message only a tip is shown; otherwise a title and a message.
		if (TextUtils.isEmpty(message)) {
			sendDialog.setTip(title);
		}
		else {
			sendDialog.setTitle(title);
			sendDialog.setMessage(message);
		}
		sendDialog.setPositiveButton(
				ResourceUtils.getString(context, R.string.send),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// For a single read-only target, the session is marked at once if
							// possible; otherwise its JID waits in pendingSessionJid for the
							// forward callback. Errors are logged and the send goes on.
							if (onlyReadSelected && count == 1) {
								User user = (User) selectedUserAdapter.getItem(0);
								if (!SessionManager.getInstance()
										.updateSessionReadStatusForCreate(user.getJID(), true)) {
									pendingSessionJid = user.getJID();
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.e("UserListActivity", "updateSessionReadStatusForCreate error is " + e.getMessage());
						}
						handleConfirm(count);
						sendDialog.dismiss();
					}
				});
		sendDialog.setNegativeButton(
				ResourceUtils.getString(context, R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendDialog.dismiss();
					}
				});
		sendDialog.show();
	}

	/**
	 * dialog to transfer the group owner to  name
	 */
	private void showTransferDialog(GroupUser gu) {
		// Asks for confirmation; yes goes to onTransferConfirm and cancel to onTransferCancel.
		// Tapping outside does not close it.
		final String transferUser = gu.getDisplayName();
		final AKeyDialog dlg = new AKeyDialog(UserListActivity.this);
		dlg.setTip(ResourceUtils.getString(context,
				R.string.ensure_transfer_to_x)
				+ transferUser
				+ "?");

		dlg.setCanceledOnTouchOutside(false); dlg
				.setPositiveButton(
						ResourceUtils
								.getString(context, R.string.yes),
						v -> onTransferConfirm(dlg, transferUser, gu, v))
				.setNegativeButton(
						ResourceUtils
								.getString(context, R.string.cancel),
						v -> onTransferCancel(dlg, v));
		dlg.show();
	}

	/**
	 * show the logged off dialog
	 */
	private void showLoggedOffDialog() {
		// Built once and reused; each call also clears the selection, so a cancelled account
		// cannot stay chosen.
		if (loggedOffDialog == null) {
			loggedOffDialog = new AKeyDialog(UserListActivity.this);
			loggedOffDialog.setTip(ResourceUtils.getString(context,
					R.string.logged_off));
			loggedOffDialog
					.setCanceledOnTouchOutside(true); loggedOffDialog
					.setPositiveButton(
							ResourceUtils.getString(context,
									R.string.cancel),
							this::dismissLoggedOffDialog);
		}

		selectedUserAdapter.clear();
		refreshConfirmState();
		loggedOffDialog.show();
	}

	private void sortAndRefresh(boolean firstResume) {
		// The copy is taken on the main thread before sorting starts on io. The loading dialog
		// appears only when firstResume is true and is dismissed on both result and error.
		if (firstResume) getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.loading));
		sortSnapshot = new ArrayList<>(userList);
		Observable.<ArrayList<Object>>create(this::sortUsers).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<ArrayList<Object>>() {
					@Override
					public void onError(Throwable e) {
						super.onError(e);
						getIBaseActivity().dismissPGDialog();
						Log.w("UserListActivity", "sort error");
					}

					@Override
					public void onNext(ArrayList<Object> objects) {
						getIBaseActivity().dismissPGDialog();
						if (userAdapter != null) {
							userAdapter.refreshList(objects);
						}
					}
				});
	}

	/**
	 * group transfer
	 *
	 * @param o the selected group member
	 */
	private void transferGroupOwner(Object o) {
		GroupUser gu = (GroupUser) o;
		if (gu != null) {
			//如果是自己的好友
			if(UserManager.getInstance().isMyFriend(gu.getName())) {
				User user = UserManager.getInstance().getUserInfoByJid(gu.getJID());
				if (user != null && Garderex.UserStatusType.CANCELEDUSER.name().equals(user.getAccountStatus())) {
					showLoggedOffDialog();
					return;
				}
				showTransferDialog(gu);
			}
			else{
				getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.please_wait));
				Observable.just(gu.getName()).map(new Function<String, User>() {
					@Override
					public User apply(String jid) throws Exception {
						return UserManager.getInstance().getUserByName(jid,false);
					}
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new RxObserver<User>() {
							@Override
							public void onNext(User user) {
								getIBaseActivity().dismissPGDialog();
								if(user!=null&& Garderex.UserStatusType.CANCELEDUSER.name().equals(user.getAccountStatus())) {
									showLoggedOffDialog();
									return;
								}
								showTransferDialog(gu);
							}
							//有可能找不到用户
							@Override
							public void onError(Throwable e) {
								getIBaseActivity().dismissPGDialog();
								e.printStackTrace();
								Log.e("UserListActivity", "getUserByName failed ,message is "+e.getMessage());
								showTransferDialog(gu);
							}
						});
			}
		}
		else {
			Log.w("UserListActivity", "transfer error with unknow name ");
			getIBaseActivity().showToast(
					ResourceUtils.getString(context,
							R.string.mem_not_in_group_transfer_forbiden));
			finishAndClearSelectedData();
			setResult(Activity.RESULT_CANCELED, null);
		}
	}

	/**
	 * Acts once per confirm and only with read-only chosen. A target without a session is recorded
	 * in the temporary map; an existing session is updated directly.
	 */
	public void createReadOnlySession(String to) {
		if (onlyReadSelected && readOnlySessionPending) {
			if (SessionManager.getInstance().getAKSession(to) == null) {
				SessionManager.getInstance().getTempSessionWithMap()
						.put(to, true);
			}
			else {
				SessionManager.getInstance().updateSessionReadStatus(to, true);
			}
			readOnlySessionPending = false;
		}
	}

	@Override
	public void finish() {
		getIBaseActivity().closeInput();
		super.finish();
	}

	/**
	 * Hides the keyboard and asks every registered selection listener, including this screen's
	 * selectListener, to finish and clear the selection; it does not call finish() itself.
	 */
	public void finishAndClearSelectedData() {
		getIBaseActivity().closeInput();
		ArrayList<UserSelectListener> list = UserManager.getInstance()
				.getUserSelectListeners();
		if (list != null) {
			for (UserSelectListener l : list) {
				l.finishActivityAndClearSelectedData();
			}
		}
	}

	/**
	 * Wraps one target, a user or a group, into a list.
	 */
	public void newTransForm(Object o) {
		ArrayList<Object> newArrayList = new ArrayList<>();
		newArrayList.add(o);
		newTransForm(newArrayList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("UserListActivity", "check activity result:" + data);
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled. Request 6 returns the JIDs, and 22 returns a chosen group as
		// a card target or a forward target, or opens its chat when picked from the more menu.
		// Every other code passes the child's data straight through and sets hasChosen.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 6:
					// 当发起广播,选择联系人返回后,一并返回身份标识(jid)列表
					returnSelectedJids();
					break;
				case 22:
					Intent data1 = new Intent();
					if ("select_a_target_send_card".equals(purpose)) {
						data1.putExtra("ucg-n",
								data.getStringExtra("aim_group"));
						data1.putExtra("select_a_chat",
								"group");
						data1.putExtra("aim_group",
								data.getStringExtra("aim_group"));
						setResult(Activity.RESULT_OK, data1);
						finish();
					}
					else if ("send_card_select_a_target".equals(purpose)) {
						data1.putExtra("ucg-n",
								data.getStringExtra("aim_group"));
						data1.putExtra("select_a_chat",
								"group");
						data1.putExtra("aim_group",
								data.getStringExtra("aim_group"));
						setResult(Activity.RESULT_OK, data1);
						finish();
					}
					else {
						if (selectGroupFromMore) {
							GardeRexUtils.startChatActivity(this,
									data.getStringExtra("aim_group"), null,
									"group", null);
						}
						else {
							data1.putExtra("message_forwarding", true);
							data1.putExtra("aim_group",
									data.getStringExtra("aim_group"));
							setResult(Activity.RESULT_OK, data1);
						}
						finishAndClearSelectedData();
					}
					break;
				default:
					hasChosen = true;
					setResult(Activity.RESULT_OK, data);
					if (is61Suo) {
						finish();
					}
					else {
						finishAndClearSelectedData();
					}
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_activity_layout);
		init();
	}

	@Override
	protected void onDestroy() {
		// The level-chain observer checks userList for null because it is cleared here. The shared
		// selection is emptied so the next screen starts with none.
		if (userList != null) {
			userList.clear();
			userList = null;
		}
		if (confirmObserver!=null&&!confirmObserver.isDisposed()){
			confirmObserver.dispose();
		}
		if (groupListObserver!=null&&!groupListObserver.isDisposed()){
			groupListObserver.dispose();
		}
		if (addressObserver!=null&&!addressObserver.isDisposed()){
			addressObserver.dispose();
		}

		UserManager.getInstance().unregisterUserSelectListener(selectListener);
		UserManager.getInstance().clearSelectedUserList();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupChangedEvent r) {
		if (r == null || r.group == null || group == null) {
			return;
		}

		// Only events for the loaded group matter. Group invitations reload everything; other
		// purposes reload members from the stored group object and re-sort.
		if (r.group.getSimpleName().equals(group.getSimpleName())) {
			if ("add_group_member".equals(purpose)) {
				refreshList();
				return;
			}
			loadMembersFromMap(group.getMemberMap());
			sortAndRefresh(false);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume to pair with the unregister in onStop; a failed unregister is
		// only printed.
		IntentFilter f = new IntentFilter();
		f.addAction(BroadcastActions.ACTION_SECURITY_CHANGED);
		f.addAction(BroadcastActions.ACTION_CONTACTS_CHANGED);
		f.addAction(BroadcastActions.ACTION_GROUP_CHANGED);
		GardeRexUtils.registerNewReceiver(this, updateReceiver, f);
		updateHeaderColor();

		// Later resumes re-sort and refresh the button, picking up changes made while the screen
		// was hidden.
		if (!firstResume) {
			sortAndRefresh(false);
			refreshConfirmState();
		}
		firstResume = false;

	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			unregisterReceiver(updateReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the last size selected entries; if fewer than size are selected, nothing is removed.
	 * Example: 5 selected and size 3 leaves 2. In every case except that early return, including
	 * when size is zero or negative, it sends the group-changed broadcast, which makes this
	 * screen's receiver reload the list.
	 */
	public void resetSelectedData(int size) {
		getIBaseActivity().closeInput();
		ArrayList<Object> selectedUserList = UserManager.getInstance()
				.getSelectedUserList();
		int userCount = selectedUserList.size();
		if (userCount < size) {
			return;
		}
		else {
			for (int i = 0; i < size; i++) {
				selectedUserList.remove(selectedUserList.size() - 1);
			}
		}
		sendBroadcast(new Intent(BroadcastActions.ACTION_GROUP_CHANGED));
	}

	// 多人转发
	public void newTransForm(ArrayList<Object> newArrayList) {
		MessageManager.getInstance().newTransform(this,
				getTransmitMessages(), new Object[] {
						getIntent().getType(),
						(Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM),
						getIntent() }, new TransformCallback() {
			@Override
			public void onSuccess() {
				if (!TextUtils.isEmpty(pendingSessionJid)) {
					SessionManager.getInstance()
							.updateSessionReadStatusForCreate(
									pendingSessionJid, false);
					pendingSessionJid = "";
				}
				runOnUiThread(() -> showForwardSuccess());
			}
			@Override
			public void onFailed() {
				if (!TextUtils.isEmpty(pendingSessionJid)) {
					SessionManager.getInstance()
							.updateSessionReadStatusForCreate(
									pendingSessionJid, false);
					pendingSessionJid = "";
				}
				runOnUiThread(() -> showForwardingFailed());
			}
			private void showForwardSuccess(){
					EventBusUtils.sendEvent(new ForwardDoneEvent());
					AKApplication.closeChooseMemberActivity();
					getIBaseActivity().showToast(
							ResourceUtils.getString(
									context,
									R.string.new_transform_8));
			}
			private void showForwardingFailed(){
				getIBaseActivity()
						.showToast(
								ResourceUtils.getString(
									AKApplication.getResourceForString(),
										R.string.forwarding_failed));
			}

		}, newArrayList, chooseMore);
	}

	/**
	 * Handles the owner transfer result. Success posts TransferDoneEvent, shows a toast and
	 * closes; failure shows the server message or a generic text. Either way the member is
	 * deselected and the progress dialog dismissed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(TransferResultEvent event) {
		String resultMsg = event.result;
		Object obj = group.getMemberByName(event.name);
		GroupUser gu = null;
		if (obj != null) {
			gu = (GroupUser) obj;
			User u = gu.getUser();
			if (u != null) {
				if ("success".equals(resultMsg)) {
					// 转移成功后,返回前一界面
					EventBusUtils.sendEvent(new TransferDoneEvent());
					getIBaseActivity().showToast(
							ResourceUtils.getString(context,
									R.string.transfer_success)
									+ gu.getDisplayName());
					finishAndClearSelectedData();

				}
				else {
					if (resultMsg != null) {
						getIBaseActivity().showToast(resultMsg);
					}
					else {
						getIBaseActivity().showToast(
								ResourceUtils.getString(context,
										R.string.unknow_err_transfer_failed));
					}
				}
				if (selectedUserAdapter.contains(u)) {
					selectedUserAdapter.remove(u);
					userAdapter.updateSelection(u, false);
				}
			}
			else {
				Log.w("UserListActivity", " user is null,transfer exception,"
						+ event.name + ",result:" + event.result);

			}
		}
		else {
			Log.w("UserListActivity", "g user is null,transfer excp:"
					+ event.name + ",result:" + event.result);
		}
		refreshConfirmState();

		getIBaseActivity().dismissPGDialog();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FinishEvent f) {
		setResult(Activity.RESULT_OK, null);
		finishAndClearSelectedData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupDismissEvent e) {
		if (group == null || e == null) {
			return;
		}
		int type = e.getmEventType();
		// Closes for event types 1, 2 and 3 on the loaded group only.
		if (group.getSimpleName().equals(e.getmGroupSimpleName())
				&& (1 == type
				|| 3 == type
				|| 2 == type)) {
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CopyVisibilityEvent e) {
		userAdapter.notifyDataSetChanged();
		// A broadcast closes if the user's role no longer allows group sending; an unknown role
		// leaves it open.
		if ("broadcast".equals(purpose)) {
			Role r = RoleManager.getInstance().getRoleByIdFromDam(
					UserManager.getInstance().getUserMe().getUser_role_id());

			if (r != null) {
				if (!r.isAllow_group_send()) {
					finish();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final ReadOnlySessionEvent e) {
		createReadOnlySession(e.getName());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberCountEvent e1) {
		if ("display_whole_group_member".equals(purpose)) {
			if (AppConfigManager.getInstance().isPublicDisplayMucroomCount()) {
				titleView.setText(String
						.format(ResourceUtils.getString(context,
								R.string.all_group_member), userList
										.size(),
								AppConfigManager.getInstance()
										.getmMaxMemberCount()));
			}
			else {
				titleView.setText(ResourceUtils.getString(context,
						R.string.all_group_member_no));
			}
		}
	}

}
