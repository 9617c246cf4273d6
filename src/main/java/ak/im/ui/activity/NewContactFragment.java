/*
 * Fragment with three tabs for browsing friends, groups and bots, switched by three buttons that
 * share one "add" button and two divider lines. Friends and bots load off the main thread through
 * RxJava into a single ListView with a letter side bar. Groups load on the calling thread into a
 * pinned-header expandable list split into owned-or-managed and joined sections. The searchMode
 * string records the current tab: it stops a tab from reloading itself and gates the public
 * refresh methods. A broadcast receiver, registered in onResume and removed in onPause, reloads
 * the friend list when contacts change.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.AKBot;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.AutoSideBar;
import im.ui.view.ContactListAdapter;
import im.ui.view.GroupExpandableAdapter;
import im.ui.view.PinnedHeaderExpandableListView;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.GroupUserComparator;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.RxObserver;

//联系人，群，bot 选择
public class NewContactFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, PinnedHeaderExpandableListView.OnHeaderUpdateListener {

	private static final String TAG = "NewContactFragment";
	private Context activity;
	private View rootView;


	/**
	 * Holds "user_search", "group_search" or "l_b_search" for the shown tab; the search screen
	 * also receives it.
	 */
	String searchMode = "";//搜索模式

	View contactButton;
	View groupButton;
	View botButton;
	ListView userList;
	TextView joinSizeText;
	TextView modeNameText;
	View contactOrBotLayout;
	AutoSideBar sideBar;
	PinnedHeaderExpandableListView pinnedListView;
	GroupExpandableAdapter groupAdapter;
	ContactReceiver receiver;
	/**
	 * Filled once from the layout height the first time the side bar is shown with letters.
	 */
	int sideBarHeight = 0;//侧边栏的高度
	/**
	 * Set by loadGroups and shown in the first pinned section header.
	 */
	int ownGroupCount = 0;
	int joinedGroupCount = 0;
	ContactListAdapter contactAdapter;
	/**
	 * Observer of the friend or bot list being loaded now; it is disposed before a new list loads
	 * so a late result cannot overwrite the newly chosen tab.
	 */
	RxObserver contactSubscriber;
	View newGroupListLayout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "on create");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "NewContactFragment onCreateView");
		activity = getActivity();
		// initViews must run before the click below, because it installs the tab button listeners
		// that the click triggers.
		rootView = inflater.inflate(R.layout.new_contacts_fragment, container, false);
		initViews();
		// The field outlives the view, so after a view is recreated it may still hold
		// "user_search"; resetting it keeps the same-tab guard from skipping the default click and
		// leaving the new list empty.
		searchMode = "";
		//默认切换到好友选择界面
		contactButton.performClick();
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "on destroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver exists only between onResume and onPause; nulling it lets registerReceiver
		// build a fresh one on the next resume.
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		if (AKCAppConfiguration.instance.contacts_status_refresh()) {
			//好友列表onResume 的时候，查询所有好友在线状态
			UserManager.getInstance().queryALlFriendsLastSeen(null);
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "on destroy view");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i(TAG, "on attach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i(TAG, "on detach");
	}

	/**
	 * initViews passes the right-hand line as ln1 here and the left-hand line as ln2, the reverse
	 * of the bot tab, so ln1 here is the line on the other side.
	 */
	private void switchToUserSearch(View addSlfBtn, ImageView addSlfImg, TextView addSlfTtl, View ln1, View ln2, View v) {
		// Clicking the tab already shown does nothing, so the list is not reloaded.
		if (searchMode.equals("user_search")) {
			return;
		}
		//取消之前的联系人订阅
		if (contactSubscriber != null) {
			contactSubscriber.dispose();
		}
		groupButton.setBackground(null);
		botButton.setBackground(null);
		contactButton.setBackgroundResource(R.drawable.bg_white_6);
		searchMode = "user_search";
		addSlfBtn.setVisibility(View.VISIBLE);
		// The shared add button is rebound on each tab switch, so its action always matches the
		// visible tab.
		addSlfBtn.setOnClickListener(this::onAddFriendClick);
		addSlfImg.setImageResource(R.drawable.add_friend_vs);
		addSlfTtl.setText(ResourceUtils.getString(getActivity(), R.string.add_user));
		contactOrBotLayout.setVisibility(View.VISIBLE);
		// Without bot support the bot button and both lines are hidden, leaving the friend tab
		// alone in the header.
		if (AppConfigManager.isSupportBot()) {
			ln1.setVisibility(View.VISIBLE);
			ln2.setVisibility(View.GONE);
			botButton.setVisibility(View.VISIBLE);
		} else {
			ln1.setVisibility(View.GONE);
			ln2.setVisibility(View.GONE);
			botButton.setVisibility(View.GONE);
		}
		newGroupListLayout.setVisibility(View.GONE);
		loadContacts();
	}


	/**
	 * Here ln1 is the left-hand line, as passed by initViews.
	 */
	private void switchToBotSearch(View addSlfBtn, View ln1, View ln2, View v) {
		if (searchMode.equals("l_b_search")) {
			return;
		}
		//取消之前的联系人同步通知订阅
		if (contactSubscriber != null) {
			contactSubscriber.dispose();
		}
		groupButton.setBackground(null);
		contactButton.setBackground(null);
		botButton.setBackgroundResource(R.drawable.bg_white_6);
		String title;
		title = ResourceUtils.getString(activity, R.string.search_bot);
		modeNameText.setText(title);
		searchMode = "l_b_search";
		// Bots cannot be added from here, so the shared add button is hidden while this tab is
		// shown.
		addSlfBtn.setVisibility(View.GONE);
		contactOrBotLayout.setVisibility(View.VISIBLE);
		ln1.setVisibility(View.VISIBLE);
		ln2.setVisibility(View.GONE);
		newGroupListLayout.setVisibility(View.GONE);
		loadBots();
	}

	/**
	 * Runs on the io scheduler through Observable.create and emits one list, calling neither
	 * onComplete nor onError.
	 */
	private void emitFriendList(ObservableEmitter emitter) {
		emitter.onNext(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack(bindAutoDispose()));
	}

	/**
	 * Called from the list observers on the main thread with the first letters found in the loaded
	 * items.
	 */
	private void updateSideBar(Set set) {
		if (sideBar == null) {
			return;
		}
		if (set.isEmpty()) {
			sideBar.setVisibility(View.GONE);
			return;
		}
		sideBar.setVisibility(View.VISIBLE);
		// The array is sized to the set and filled in AutoSideBar.LETTERS order, not set order: if
		// the set holds C and A and LETTERS lists A before C, the bar shows A then C.
		String[] slArr = new String[set.size()];
		int slIdx = 0;
		for (int i = 0; i < AutoSideBar.LETTERS.length; i++) {
			if (set.contains(AutoSideBar.LETTERS[i])) {
				slArr[slIdx++] = AutoSideBar.LETTERS[i];
			}
		}
		if (sideBarHeight == 0)
			sideBarHeight = contactOrBotLayout.getHeight();
		sideBar.setLetters(slArr);
		sideBar.requestLayout();
	}


	/**
	 * Sorts in place and returns the same list, so it can serve directly as an Rx map step.
	 */
	private static List sortContacts(List lu) {
		//进行朋友员工的排序
		Collections.sort(lu, new GroupUserComparator());
		return lu;
	}

	/**
	 * Expects the caller to have disposed the previous subscriber; unlike loadContacts, this
	 * pipeline is not bound to the fragment's auto-dispose.
	 */
	private void loadBots() {
		contactSubscriber = new RxObserver<List<? extends Object>>() {
			@Override
			public void onNext(List<? extends Object> list) {
				//获取bot列表
				contactAdapter = new ContactListAdapter(activity, list);
				contactAdapter.setItemClick(itemClickListener);
				userList.setAdapter(contactAdapter);
				//更新索引列表
				HashSet<String> slSet = new HashSet<>();
				// The adapter and this loop accept both User and AKBot items, so the same code
				// would work for a mixed list.
				for (Object obj : list) {
					String sLetter = "";
					if (obj instanceof User) {
						sLetter = ((User) obj).getSortLetters();
					} else if (obj instanceof AKBot) {
						sLetter = ((AKBot) obj).getSortLetters();
					}
					if (!TextUtils.isEmpty(sLetter))
						slSet.add(sLetter);
				}
				updateSideBar(slSet);
			}
		};
		BotManager.getSingleton().getSortedBotListByNickname()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(contactSubscriber);
	}

	private void loadContacts() {

		// Also disposes here, because refreshContact can call this while the friend tab's previous
		// load is still running.
		if (contactSubscriber != null) {
			contactSubscriber.dispose();
		}
		contactSubscriber = new RxObserver<List<? extends Object>>() {
			@Override
			public void onNext(List<? extends Object> list) {
				contactAdapter = new ContactListAdapter(activity, list);
				contactAdapter.setItemClick(itemClickListener);
				userList.setAdapter(contactAdapter);
				// The count shown comes from UserManager, not from the size of the loaded list.
				modeNameText.setText(String.format("%s (%d)",
						ResourceUtils.getString(activity, R.string.search_friend),
						UserManager.getInstance().getContactCount()));
				HashSet<String> slSet = new HashSet<>();
				for (Object obj : list) {
					String sLetter = "";
					if (obj instanceof User) {
						sLetter = ((User) obj).getSortLetters();
					} else if (obj instanceof AKBot) {
						sLetter = ((AKBot) obj).getSortLetters();
					}
					if (!TextUtils.isEmpty(sLetter))
						slSet.add(sLetter);
				}
				updateSideBar(slSet);
			}
		};
		// The friend list is built and sorted on the io thread; only the adapter and side bar
		// updates happen on the main thread.
		Observable.<List>create(this::emitFriendList)
				.map(NewContactFragment::sortContacts)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.as(bindAutoDispose())
				.subscribe(contactSubscriber);
	}

	private void switchToGroupSearch(View addSlfBtn, ImageView addSlfImg, TextView addSlfTtl, View ln1, View ln2, View v) {
		if (searchMode.equals("group_search")) {
			return;
		}
		contactButton.setBackground(null);
		botButton.setBackground(null);
		groupButton.setBackgroundResource(R.drawable.bg_white_6);
		modeNameText.setText(ResourceUtils.getString(activity, R.string.search_groups));
		searchMode = "group_search";
		// Must follow the searchMode assignment above, because updateAddGroupVisibility does
		// nothing unless the mode is already "group_search".
		updateAddGroupVisibility();
		addSlfBtn.setOnClickListener(this::onCreateGroupClick);
		addSlfImg.setImageResource(R.drawable.add_group_vs);
		addSlfTtl.setText(ResourceUtils.getString(getActivity(), R.string.pop_ctrate_group_chat));
		contactOrBotLayout.setVisibility(View.GONE);
		newGroupListLayout.setVisibility(View.VISIBLE);
		ln1.setVisibility(View.GONE);
		ln2.setVisibility(View.GONE);
		// Drops the friend or bot adapter so the hidden ListView no longer holds the old rows.
		if (userList != null)
			userList.setAdapter(null);
		loadGroups();
	}

	private static void onMoreClick(View v) {
		// Static, so it reaches the host through the application rather than the fragment; the
		// cast below expects the main activity to be a MainActivity.
		Activity activity = AKApplication.getMainActivity();
		if (activity != null) {
			((MainActivity) activity).popupMoreWindow();
		}
	}

	private void onAddFriendClick(View v) {
		// In server-off mode a dialog is shown instead of opening the add-user screen; the
		// create-group action does the same.
		if (AppConfigManager.getInstance().isOffServerModel()) {
			GardeRexUtils.showServerOffDialog(activity);
			return;
		}
		activity.startActivity(new Intent(activity, AddUserActivity.class));
	}

	@Override
	public View getPinnedHeader() {
		// A new header view is inflated each time, and it copies the current layout direction so
		// right-to-left languages lay it out correctly.
		View headerView = getLayoutInflater().inflate(R.layout.new_group_head_layout, null);
		headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.setLayoutDirection(getResources().getConfiguration().getLayoutDirection());

		return headerView;
	}

	private void onCreateGroupClick(View v) {
		if (AppConfigManager.getInstance().isOffServerModel()) {
			GardeRexUtils.showServerOffDialog(activity);
			return;
		}
		Intent intent = new Intent();
		intent.setClass(activity, UserListActivity.class);
		// 进入创建群的方式
		intent.putExtra("purpose", "create_group");
		// These extras tell UserListActivity to open in group-creation mode.
		intent.putExtra("select_a_group_from_more", true);
		startActivity(intent);
	}


	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves the list's own expand and collapse handling in place.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (groupAdapter != null) {
			// Section 0 holds owned or managed groups and section 1 holds joined groups, matching
			// the order built in loadGroups.
			Group group = groupAdapter.getChild(groupPosition, childPosition);
			if (group != null) {
				//跳转到群信息界面
				Intent intent = new Intent();
				intent.setClass(activity, NewGroupInfoActivity.class);
				intent.putExtra("aim_group", group.getName());
				startActivity(intent);
			}
		}
		return false;
	}

	/**
	 * Runs on the calling thread, which is the main thread when reached from a tab click or
	 * refreshGroup.
	 */
	private void loadGroups() {
		ArrayList<Group> lu = GroupManager.getInstance().getAllGroup();
		ArrayList<Group> own = new ArrayList<>();
		ArrayList<Group> join = new ArrayList<>();
		String owner = AppConfigManager.getInstance().getUsername();
		for (Group group : lu) {
			// A group the current user owns or manages goes in the first section; every other
			// group goes in the second.
			if (group.isOwnerOrManager(owner)) {
				own.add(group);
			} else {
				join.add(group);
			}
		}
		ArrayList<ArrayList<Group>> childData = new ArrayList<ArrayList<Group>>();
		childData.add(own);
		childData.add(join);
		this.ownGroupCount = 0;
		this.joinedGroupCount = 0;
		if (!own.isEmpty()) {
			this.ownGroupCount = own.size();
		}

		if (!join.isEmpty()) {
			this.joinedGroupCount = join.size();
		}


		ArrayList<String> groupList = new ArrayList<String>();
		// A count is appended only when it is nonzero: 3 owned and 0 joined groups give the own
		// label followed by "(3)" and the joined label with nothing appended.
		groupList.add(String.format("%s%s", ResourceUtils.getString(activity, R.string.contacts_groups_own), ownGroupCount != 0 ? "(" + ownGroupCount + ")" : ""));
		groupList.add(String.format("%s%s", ResourceUtils.getString(activity, R.string.contacts_groups_in), joinedGroupCount != 0 ? "(" + joinedGroupCount + ")" : ""));

		groupAdapter = new GroupExpandableAdapter(getContext(), groupList, childData);
		if (pinnedListView != null)
			pinnedListView.setAdapter(groupAdapter);
	}

	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
		// Any exception, for example groupAdapter still being null before the group tab has been
		// opened, is swallowed and the header keeps its previous text and icon.
		try {
			String groupData = groupAdapter.getGroup(firstVisibleGroupPos);
			TextView joinTxt = (TextView) headerView.findViewById(R.id.Join_size);
			ImageView joinImg = (ImageView) headerView.findViewById(R.id.join_img);
			// The arrow points down when the section under the header is expanded and right when
			// it is collapsed.
			joinImg.setImageResource(this.pinnedListView.isGroupExpanded(firstVisibleGroupPos) ? R.drawable.down_sv_black : R.drawable.right_sv_black);
			joinTxt.setText(groupData);
		} catch (Exception e) {

		}

	}


	private void onSearchClick(View v) {
		// Passing the current mode makes the search screen match the tab that is shown.
		GardeRexUtils.startSearchActivity(getActivity(), searchMode, true);
	}

	/**
	 * Created with the fragment and set on every new ContactListAdapter, so all friend and bot
	 * rows share one click handler.
	 */
	private View.OnClickListener itemClickListener = this::openItem;

	private void registerReceiver() {
		// The null check stops a second registration if onResume runs again without an onPause in
		// between.
		if (receiver == null) {
			receiver = new ContactReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BroadcastActions.ACTION_CONTACT_LIST_CHANGED);
			intentFilter.addAction(BroadcastActions.ACTION_CONTACT_ADDED);
			intentFilter.addAction(BroadcastActions.ACTION_CONTACT_DELETED);
			intentFilter.addAction(BroadcastActions.ACTION_CONTACT_STATUS_CHANGED);
			intentFilter.addAction(BroadcastActions.ACTION_CONTACTS_SYNC);
			GardeRexUtils.registerNewReceiver(activity, receiver, intentFilter);
		}
	}

	public void refreshContact() {
		// A contact change while another tab is shown is ignored; the friend tab reloads anyway
		// when it is next chosen.
		if (!"user_search".equals(searchMode)) {
			return;
		}
		loadContacts();

	}

	public void refreshGroup() {
		if (!"group_search".equals(searchMode)) { // 不是群搜索，不刷新
			return;
		}

		loadGroups();
	}

	public void refreshHead() {
		// The buttons are null until onCreateView has run, so calls made before that are ignored.
		if (botButton == null)
			return;
		//bot可用性显示
		if (AppConfigManager.isSupportBot()) {
			botButton.setVisibility(View.VISIBLE);
		} else {
			botButton.setVisibility(View.GONE);
			// If bots become unsupported while the bot tab is shown, the fragment falls back to
			// the friend tab by simulating a click.
			if ("l_b_search".equals(searchMode)) { // 处于bot 查询界面，如果服务器不支持bot，则切换到联系人界面
				contactButton.performClick();
			}
		}
	}


	private void scrollToLetter(String letter) {
		if (contactAdapter != null && contactAdapter.getMap() != null) {
			HashMap<String, Integer> letterIdxArrayMap = contactAdapter.getMap();
			// The adapter's map is looked up by the lower-cased letter; a letter with no entry or
			// a negative index leaves the scroll position unchanged.
			String lLetter = letter.toLowerCase();
			if (letterIdxArrayMap.containsKey(lLetter)) {
				Integer idx = letterIdxArrayMap.get(lLetter);
				if (idx != null && idx >= 0) {
					userList.setSelection(idx);
				}

			}
		}
	}

	private void openItem(View v) {
		// The adapter stores each row's item as its view tag; tags that are neither User nor AKBot
		// are ignored.
		Object object = v.getTag();
		if (object instanceof User) {
			User user = (User) object;
			Intent intent = new Intent();
			// The user is identified by JID, while a bot chat below is opened by the bot's name.
			intent.putExtra("aim_user", user.getJID());
			intent.setClass(activity, NewUserInfoActivity.class);
			startActivity(intent);
		} else if (object instanceof AKBot) {
			//开启bot聊天界面
			AKBot bot = (AKBot) object;
			GardeRexUtils.startBotChatActivity(getActivity(), bot.name, null, null);
		}
	}

	/**
	 * 更新add group显示状态
	 */
	private void updateAddGroupVisibility() {
		if (!searchMode.equals("group_search")) {
			return;
		}

		View addJoin = rootView.findViewById(R.id.add_friend_or_group);
		// The role is looked up by the current user's role id.
		Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().
				getUserMe().getUser_role_id());
		// The create-group button is hidden only when a role is found and it forbids group
		// creation; with no role found it stays visible.
		if (role != null && !role.isAllow_create_group()) {
			addJoin.setVisibility(View.GONE);
		} else {
			addJoin.setVisibility(View.VISIBLE);
		}
	}

	private void initViews() {
		contactButton = rootView.findViewById(R.id.contact_btn);
		groupButton = rootView.findViewById(R.id.group_btn);
		botButton = rootView.findViewById(R.id.bot_btn);
		newGroupListLayout = rootView.findViewById(R.id.new_group_list_layout);
		pinnedListView = (PinnedHeaderExpandableListView) rootView.findViewById(R.id.pinListView);
		pinnedListView.setOnHeaderUpdateListener(this);
		pinnedListView.setOnGroupClickListener(this);
		pinnedListView.setOnChildClickListener(this);
		pinnedListView.setGroupIndicator(null);
		View addRoot = rootView.findViewById(R.id.add_friend_or_group);
		View ln1 = rootView.findViewById(R.id.line_l);
		View ln2 = rootView.findViewById(R.id.line_r);
		ImageView addImg = (ImageView) rootView.findViewById(R.id.add_img);
		TextView addTtl = (TextView) rootView.findViewById(R.id.add_txt);
		// These are the starting states of the two lines; the tab switch triggered from
		// onCreateView then sets them again.
		ln1.setVisibility(View.GONE);
		ln2.setVisibility(View.VISIBLE);
		contactOrBotLayout = rootView.findViewById(R.id.contact_or_bot_layout);
		modeNameText = (TextView) rootView.findViewById(R.id.mode_name);
		addImg.setImageResource(R.drawable.add_friend_vs);
		addTtl.setText(ResourceUtils.getString(getActivity(), R.string.add_user));
		String title;
		// Sets a first title before any list loads; loadContacts replaces it once the friend list
		// arrives.
		title = ResourceUtils.getString(activity, R.string.search_user) + " (" + UserManager.getInstance().getContactCount() + AppConfigManager.getInstance().showContacrsUi() + ")";
		modeNameText.setText(title);
		joinSizeText = (TextView) rootView.findViewById(R.id.Join_size);
		rootView.findViewById(R.id.search_btn).setOnClickListener(this::onSearchClick);
		// The friend and group tabs get the lines in the reverse order from the bot tab; see the
		// parameter names in the switch methods.
		contactButton.setOnClickListener(v -> switchToUserSearch(addRoot, addImg, addTtl, ln2, ln1, v));
		botButton.setOnClickListener(v -> switchToBotSearch(addRoot, ln1, ln2, v));
		groupButton.setOnClickListener(v -> switchToGroupSearch(addRoot, addImg, addTtl, ln2, ln1, v));
		rootView.findViewById(R.id.add_more_btn).setOnClickListener(NewContactFragment::onMoreClick);
		userList = (ListView) rootView.findViewById(R.id.userList);
		sideBar = (AutoSideBar) rootView.findViewById(R.id.sidebar);
		TextView dialog = (TextView) rootView.findViewById(R.id.alphabeticTxt);
		sideBar.setTextView(dialog);
		// Dragging over the side bar scrolls the list to the first row for the touched letter.
		sideBar.setOnTouchingLetterChangedListener(this::scrollToLetter);
	}

	/**
	 * Finds the user's row on the io thread, then redraws only that row on the main thread if it
	 * is on screen.
	 */
	public void refreshUserOnlineStatus(String userName) {
		Observable.just(userName)
				.map(u -> findUserPosition(userName, u))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.as(bindAutoDispose())
				.subscribe(new RxObserver<Integer>() {
					@Override
					public void onNext(Integer index) {
						// -1 means the user was not found, so nothing is redrawn.
						if (index >= 0) {
							try {
								// ListView child indexes count from the first visible row: with
								// rows 10 to 20 on screen, list index 12 is child 2, and an
								// off-screen row gives null and is skipped.
								View view = userList.getChildAt(index - userList.getFirstVisiblePosition());
								if (view != null) {
									// Any cast or index failure, for instance when the list
									// changed between the search and this callback, is logged
									// rather than thrown.
									User user = (User) contactAdapter.getList().get(index);
									contactAdapter.refreshSingleItem((ContactListAdapter.ViewHolder) view.getTag(), user);
								}
							} catch (Exception e) {
								Log.e(TAG, "refreshSingleItem failed ,position:" + index + ",e:" + e.getMessage());
							}
						}
					}
				});
	}

	/**
	 * Reads the current adapter's list; the u argument passed by the Rx map step is not used, only
	 * userName.
	 */
	private Integer findUserPosition(String userName, String u) {
		List lc = contactAdapter.getList();
		int index = -1;
		// Given a list of users A, B and C, looking up B returns 1.
		for (int j = 0; j < lc.size(); j++) {
			Object object = lc.get(j);
			if (object instanceof User) {
				User user = (User) object;
				if (userName.equals(user.getName())) {
					UserManager.getInstance().getContacterByUserName(user.getName());
					index = j;
					break;
				}
			} else {
				Log.i(TAG, "refreshUserOnlineStatus failed,is not User");
				break;
			}
		}
		return index;
	}

	/**
	 * An inner class, so it can call refreshContact on the fragment that registered it.
	 */
	private class ContactReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(TAG, "action:" + action);
			}
			// Only these four actions reload the list; ACTION_CONTACT_STATUS_CHANGED, though
			// registered, only reaches the log line above.
			if (BroadcastActions.ACTION_CONTACTS_SYNC.equals(action)
					|| BroadcastActions.ACTION_CONTACT_LIST_CHANGED.equals(action)
					|| BroadcastActions.ACTION_CONTACT_ADDED.equals(action)
					|| BroadcastActions.ACTION_CONTACT_DELETED.equals(action)) {
				refreshContact();
			}
		}
	}


}
