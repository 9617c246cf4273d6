/*
 * Lists users from the shared SearchResult list, with the current user removed, and lets the user
 * open a profile or send a friend request. Tapping Add checks the XMPP roster. An entry of type
 * both only refreshes the list. Otherwise TipsInputActivity is opened to collect a verification
 * note, with request code 51 if an outgoing request is pending and 50 if not. onActivityResult
 * then creates or refreshes that user's friend-request Notice and runs AddFriendTask, which calls
 * createSubscriber, shows a toast and finishes the activity. A FinishActivityEvent on EventBus
 * also closes the screen.
 */
package ak.im.ui.activity;

import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.Notice;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.event.FinishActivityEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

import search.SearchResult;

public class DisplaySearchInfoActivity extends SwipeBackActivity {
	private static String TAG = "DisplaySearchInfoActivity";
	private TextView titleView;
	private ListView userListView;
	private UserListAdapter adapter;
	/**
	 * Holds SearchResult objects taken from SearchResult.getInstance().getList(); the adapter is
	 * given this same list reference.
	 */
	private List searchResults;
	/**
	 * Set by the Add button and read back in onActivityResult through findSelectedUser.
	 */
	private User selectedUser;
	private Notice existingNotice = null;
	/**
	 * Set when the roster holds a "to" entry for the user and cleared as soon as code 51 is
	 * chosen, so it is true only inside one sendFriendRequest call.
	 */
	private boolean waitingForConfirm = false;
	
	/**
	 * executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel rather than on
	 * AsyncTask's default serial queue.
	 */
	private void startAddFriendTask(User user, String remarkName, boolean addNew, Activity activity) {
		new AddFriendTask(user, remarkName, addNew, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the cached selectedUser if set; if not, it scans searchResults for a user whose JID
	 * equals jid and caches the first match. It returns null when no match is found or when jid or
	 * the list is null.
	 */
	private User findSelectedUser(String jid) {
		if (selectedUser == null && jid != null && searchResults != null) {
			for (Object o : searchResults) {
				User u = ((SearchResult) o).getUser();
				if (u != null && jid.equals(u.getJID())) {
					selectedUser = u;
					break;
				}
			}
		}
		return selectedUser;
	}

	/**
	 * Builds each row from a SearchResult, showing the name (or the contact's remark name), a
	 * labelled number, and either the Add button or a requested marker.
	 */
	public class UserListAdapter extends BaseAdapter {
		private Context context;
		private List users;
		private LinearLayout itemLayout;
		private TextView nameText;
		private TextView numberText;
		private Button addButton;
		private TextView requestedText;

		public UserListAdapter(Context context, List<SearchResult> users) {
			this.context = context;
			this.users = users;
		}

		/**
		 * Scans every roster entry for the user's JID. A both entry means the users are already
		 * friends, so it only refreshes and stops. A to entry means a request is still awaiting
		 * confirmation, giving code 51. Every other case, including no entry, gives code 50. If
		 * the roster is null, nothing happens.
		 */
		private void sendFriendRequest(User user) {
			Roster roster = XMPPConnectionManager
					.ConnectionHolder.getInstance().getRoster();
			if (roster == null)
				return;
			for (RosterEntry entry : roster.getEntries()) {
				Log.i(TAG, "init roster entry:" + entry.getJid() + ", " +
						"item status is " + entry.getType() + ", item type is " + entry.getType());
				if (user.getJID().equals(entry.getUser())) {
					if (RosterPacket.ItemType.both.equals(entry.getType())) {//已经存在好友关系
						Log.d(TAG, "user had your friend");
						adapter.notifyDataSetChanged();
						return;
					} else if (RosterPacket.ItemType.to.equals(entry.getType())) {
						//自己已经发出了好友邀请，只是对方还没有确认
						waitingForConfirm = true;
						break;
					}
				}
			}
			if(waitingForConfirm) {
				Log.e(TAG, "you have waited for the user " + user.getJID()
						+" confirm, do not try to add it again.");
				waitingForConfirm = false;
				Intent intent = new Intent();
				intent.setClass(context, TipsInputActivity.class);
				intent.putExtra("aim_user", user.getJID());
				// startActivityForResult belongs to the enclosing activity, so the note comes back
				// in DisplaySearchInfoActivity.onActivityResult.
				startActivityForResult(intent, 51);
			} else {
				Log.d(TAG, "add friend request for new user " + user.getJID());
				Intent intent = new Intent();
				intent.setClass(context, TipsInputActivity.class);
				intent.putExtra("aim_user", user.getJID());
				startActivityForResult(intent, 50);
			}
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows.
			if (users != null) {
				return users.size();
			}
			return 0;
		}

		// 获得唯一标识
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 获得某一位置的数据
		@Override
		public Object getItem(int position) {
			return this.users.get(position);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Every call inflates a new row and ignores the recycled view; the adapter's widget
			// fields therefore refer only to the row being built at that moment.
			final SearchResult result = (SearchResult) users.get(position);
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.list_display_item, null);
			itemLayout = (LinearLayout) view.findViewById(R.id.item_display_user);
			nameText = (TextView) view.findViewById(R.id.text_item_display);
			numberText = (TextView) view.findViewById(R.id.text_item_display_thumb);
			addButton = (Button) view.findViewById(R.id.btn_item_display);
			requestedText = (TextView)view.findViewById(R.id.had_request_txt);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked user is remembered before the request so onActivityResult can
					// find it again by JID.
					selectedUser = result.getUser();
					sendFriendRequest(selectedUser);
				}
			});
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GardeRexUtils.startUserInfoActivity(DisplaySearchInfoActivity.this, result
							.getUser().getJID());
				}
			});
			nameText.setText(result.getUser().getDisplayName());
			// An existing contact gets a disabled "have added" button, and a non-empty remark name
			// replaces the display name.
			if (UserManager.getInstance().contactersContainsKey(
					result.getUser().getJID())) {
				addButton.setText(ResourceUtils.getString(context, R.string.have_added));
				addButton.setEnabled(false);
				addButton.setTextColor(getResources().getColor(R.color.lightgray));
				addButton.setBackgroundColor(getResources().getColor(R.color.white4));
				User user = UserManager.getInstance().getUserIncontacters(result.getUser().getJID());
				if (user.getRemarkNickName() != null
						&& !user.getRemarkNickName().isEmpty()) {
					Log.d(TAG,
							"remarkNickName :" + user.getRemarkNickName()
									+ " ,user info :" + user.toString());
					nameText.setText(user.getRemarkNickName());
				}
			}
			// The label depends on the search kind: asimid_t for an asimid search, mobile_number
			// otherwise, each followed by a space and the number.
			if (result.isAsimIdSearch()) {
				numberText
						.setText(ResourceUtils.getString(context, R.string.asimid_t) + " " + result.getNum());
			} else {
				numberText.setText(ResourceUtils.getString(context, R.string.mobile_number) + " "
						+ result.getNum());
			}
			// For a non-contact, a contact flag equal to CONTACT_FRIEND_REQUESTED shows the
			// requested text in place of the button; any other value resets the button to an
			// enabled Add.
			if (!UserManager.getInstance().contactersContainsKey(result.getUser().getJID())) {
				if(BroadcastActions.CONTACT_FRIEND_REQUESTED.equals(result.getUser().getContacFriend())) {//已经已经请求
					requestedText.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
				} else {//未请求
					addButton.setText(ResourceUtils.getString(context, R.string.add));
					addButton.setEnabled(true);
					addButton.setTextColor(getResources().getColor(R.color.white));
					addButton.setBackgroundResource(R.drawable.btn_positive_selector);
					addButton.setVisibility(View.VISIBLE);
					requestedText.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
	
	private void updateTitleBarStyle() {
		View headView = this.findViewById(R.id.main_head_display);
		// "running_switch_on" selects the sec_ colours and title selector; any other mode selects
		// the unsec_ ones.
		if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
			headView.setBackgroundColor(this.getResources()
					.getColor(R.color.sec_title_unpress));
			titleView.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			headView.setBackgroundColor(this.getResources()
					.getColor(R.color.unsec_title_unpress));
			titleView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}
	
	protected void init() {
		titleView = (TextView)this.findViewById(R.id.title_back_display_btn);
		userListView = (ListView) this.findViewById(R.id.list_display_user_list);
		userListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Entries whose JID equals the current user's JID are removed, so a user cannot add
		// themselves.
		searchResults = SearchResult.getInstance().getList();
		for (int i = 0; i < searchResults.size(); i++) {
			if (((SearchResult)searchResults.get(i)).getUser().getJID().equals(UserManager.getInstance()
					.getUserMe().getJID())) {
				searchResults.remove(i);
			}
		}
		adapter = new UserListAdapter(DisplaySearchInfoActivity.this, searchResults);
		userListView.setAdapter(adapter);
		
		// Back returns RESULT_CANCELED with an empty intent.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				DisplaySearchInfoActivity.this.setResult(Activity.RESULT_CANCELED,
						mIntent);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; in both codes an empty or missing note is passed to
		// AddFriendTask as null.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// With exactly one notice, it is stamped with the current date, shown again if hidden,
			// and the task runs with addNew false. With none, a new notice is written; a result of
			// -1 means the write failed, and the screen closes without a request. With two or
			// more, code 51 does nothing.
			case 51:
				String verTips = data.getStringExtra("ver_tips_key");
				String aimUser = data.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"
						+  aimUser);
				User user =  findSelectedUser(aimUser);
				List<Notice> notices = NoticeManager.getInstance().getNoticeByWith(user.getJID());
				if (notices != null && notices.size() == 1) {
					existingNotice = notices.get(0);
					NoticeManager.getInstance().updateNoticeById(existingNotice.getId(), DateUtils.getCurDateStr());
					if (existingNotice.getDispStatus().equals("hide"))
						NoticeManager.getInstance().updateDispStatusById(existingNotice.getId(),
								"display");
					startAddFriendTask(user, (verTips != null && verTips.length() != 0)?verTips:null, false, this);
				} else if(notices == null || notices.size() == 0){
					long result = NoticeManager.getInstance().newAddFriendRequestNotice(user);
					if (result != -1) {
						startAddFriendTask(user,  (verTips != null && verTips.length() != 0)?verTips:null, true, this);
					} else {
						Log.d(TAG, "The database did not write data");
						finish();
					}
				}
				break;
			// Same as code 51, except that any notice count other than exactly one, including
			// several, writes a new notice.
			case 50:
				verTips = data.getStringExtra("ver_tips_key");
				aimUser = data.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"
						+ aimUser);
				user =  findSelectedUser(aimUser);
				notices = NoticeManager.getInstance().getNoticeByWith(user.getJID());
				if (notices != null && notices.size() == 1) {
					existingNotice = notices.get(0);
					NoticeManager.getInstance().updateNoticeById(existingNotice.getId(), DateUtils.getCurDateStr());
					if (existingNotice.getDispStatus().equals("hide"))
						NoticeManager.getInstance().updateDispStatusById(existingNotice.getId(),
								"display");
					startAddFriendTask(user, (verTips != null && verTips.length() != 0)?verTips:null, false, this);
				} else {
					long result = NoticeManager.getInstance().newAddFriendRequestNotice(user);
					if (result != -1) {
						startAddFriendTask(user,  (verTips != null && verTips.length() != 0)?verTips:null, true, this);
					} else {
						Log.d(TAG, "The database did not write data");
						finish();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_search_user_layout);
		// Registered before init and unregistered in onDestroy, so FinishActivityEvent can close
		// the screen at any point while it exists.
		EventBus.getDefault().register(this);
		init();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishActivityEvent event) {
    	finish();
    }

	/**
	 * Yields true after a successful new request, false when createSubscriber throws, and null
	 * when addNew is false; the verification note is passed to createSubscriber as the remark
	 * name.
	 */
	public class AddFriendTask extends AsyncTask<Void,Void,Boolean> {
		private ProgressDialog progressDialog;
		private User user;
		private String remarkName;
		private boolean addNew;
		private Activity activity;

		public AddFriendTask(User user, String remarkName, boolean addNew, Activity activity) {
			this.user = user;
			this.remarkName = remarkName;
			this.addNew = addNew;
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The worker thread is renamed "sb-task", which marks it in thread listings and
				// logs.
				Thread.currentThread().setName("sb-task");
				UserManager.getInstance().createSubscriber(user.getJID(),user.getDisplayName(), remarkName);
				if(addNew) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if(addNew) {
				NoticeManager.getInstance().delNoticeByWith(
						user.getJID());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.dismiss();
			// A null result shows no toast, but the passed activity is still finished below.
			if(result != null) {
				if (result) {
					getIBaseActivity().showToast(ResourceUtils.getString(
							context,
							R.string.add_new_user));
				} else if(!result){
					getIBaseActivity().showToast(ResourceUtils.getString(
							context,
							R.string.add_new_user_failure));
				}
			}
			if(activity != null)
				activity.finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is non-cancelable and stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows so contact changes made on other screens show up, and reapplies the
		// header style for the current security mode.
		adapter.notifyDataSetChanged();
		updateTitleBarStyle();
	}
}
