/*
 * Shows one stored notice, found by the id in the intent_notice_id extra, and lets the user accept
 * or reject friend and group-join requests. refresh reloads the notice from NoticeManager and uses
 * its type and status to pick the header text, the avatar, the tap target, and either the
 * accept/reject buttons or a status line. Friend answers run through AcceptTask and RejectTask,
 * which read the package-visible notice field. Group answers are posted as NoticeOperationEvent.
 * Broadcasts received while resumed, NoticeChangedEvent and GroupChangedEvent all lead back to
 * refresh, so the screen follows status changes made elsewhere.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.Notice;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.event.GroupChangedEvent;
import app.event.AddFriendCompleteEvent;
import app.event.NoticeChangedEvent;
import app.event.ToastEvents;
import app.event.NoticeOperationEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Presence;

public class NoticeDetailActivity extends SwipeBackActivity {
    private TextView backTitleView = null;
    protected ProgressDialog progressDialog = null;
    private NoticeChangeReceiver receiver = null;

    private ImageView avatarView;
    private TextView titleView;
    private TextView contentView;
    private TextView timeView;

    private LinearLayout mainLayout;
    private LinearLayout additionalLayout;
    private TextView additionalView;

    private LinearLayout buttonLayout;
    private Button acceptButton;
    private Button rejectButton;
    private TextView addedView;

    /**
     * Replaced on every refresh and read by AcceptTask and RejectTask; it is null whenever the
     * lookup by noticeId returns null.
     */
    Notice notice;
    private String noticeId;
    /**
     * Shared by both buttons, so a group click on either button within a second of the last
     * accepted one is dropped. It starts at 0, so the first click always passes.
     */
    private long lastClickTime;

    /**
     * Must run after setContentView because it looks up views. The receiver is only created here;
     * it is registered in onResume. refresh runs last, once every view field is bound.
     */
    private void init() {
        receiver = new NoticeChangeReceiver();
        backTitleView = (TextView) findViewById(R.id.tv_title_back);
        backTitleView.setOnClickListener(this::onBackClicked);

        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        titleView = (TextView) findViewById(R.id.tv_name);
        contentView = (TextView)findViewById(R.id.tv_content);
        timeView = (TextView)findViewById(R.id.tv_time);

        mainLayout = (LinearLayout)findViewById(R.id.ll_main);
        additionalView = (TextView)findViewById(R.id.tv_additional);
        additionalLayout = (LinearLayout)findViewById(R.id.ll_additional);

        buttonLayout = (LinearLayout)findViewById(R.id.ll_button);
        acceptButton = (Button)findViewById(R.id.btn_accept);
        rejectButton = (Button)findViewById(R.id.btn_reject);
        addedView = (TextView)findViewById(R.id.tv_added);

        updateTitleBar();
        refresh();
    }

    /**
     * Answers the peer's subscribe with "subscribed", then sends our own "subscribe" so the roster
     * link goes both ways. A send failure is printed and stops here, leaving the notice as it was.
     */
    final void acceptNotice(Notice notice) {
        String peer = notice.getWith();

        try {
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, peer);
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, peer);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only when both sends succeeded: the peer's contact entry is reloaded and the
        // notice marked complete before the peer is looked up among the contacts.
        UserManager.getInstance().loadAndUpdateContacter(peer);
        NoticeManager.getInstance().updateStatusById(notice.getId(), "complete");
        User user = UserManager.getInstance().getUserIncontacters(peer);
        // Without a contact entry no tip message is generated, but the notice is already marked
        // complete.
        if (user == null) {
            Log.w("NoticeDetailActivity", "user in null don not generate notice msg");
            return;
        }
        // The tip uses the application's getRightTime value and is filed as a received single-chat
        // message from the peer. For a peer with display name X, the text is the you_had_add_x
        // string, then X, then x_as_your_friend.
        long current = ((AKApplication)getApplication()).getRightTime();
        String nkContent = ResourceUtils.getString(context, R.string.you_had_add_x) + user.getDisplayName() + ResourceUtils.getString(context, R.string.x_as_your_friend);
        MessageManager.getInstance().generateOneTipsMessage(notice.getWith(), notice.getWith(), "single", "recv_message"
                , current, nkContent, false);
        Log.i("NoticeDetailActivity", "start chat aty");
    }

    private void onBackClicked(View v){
        finish();
    }

    /**
     * Maps a notice type to its description string. A null type gives the generic string. The two
     * kicked-rv-fr group types share one string. Any unlisted type, such as group_request_notify_2
     * or the delete-friend types, returns null, which setText shows as empty text.
     */
    private String getNoticeContent(Notice notice) {
        if (notice.getType() == null) {
            return ResourceUtils.getString(context, R.string.known_notice);
        } else if (notice.getType().equals("add_friend_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_add_request);
        } else if (notice.getType().equals("acc_friend_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_accept_request);
        } else if (notice.getType().equals("group_created_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_create_group);
        } else if (notice.getType().equals("destroy_group_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_destroy_group);
        } else if (notice.getType().equals("group_destroyed_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_destroyed);
        } else if (notice.getType().equals("group_destroyed_rv_fr_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr);
        } else if (notice.getType().equals("group_destroyed_rv_fr_notify_2")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr_2);
        } else if (notice.getType().equals("group_destroyed_quit_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_quit_destroyed);
        } else if (notice.getType().equals("group_invited_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_invited);
        } else if (notice.getType().equals("group_kicked_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked);
        } else if (notice.getType().equals("group_kicked_rv_fr_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr);
        } else if (notice.getType().equals("group_quit_notify")) {
            return ResourceUtils.getString(context, R.string.notice_content_quit_group);
        } else if (notice.getType().equals("group_request_notify_1")) {
            return ResourceUtils.getString(context, R.string.notice_content_group_requested);
        }

        return null;
    }


    /**
     * Branches on substrings of the type, so any type containing friend is handled as a friend
     * request before group is tested. A friend accept first needs an effective XMPP connection;
     * otherwise it shows a short toast and starts nothing.
     */
    private void onAcceptClicked(View view) {
        String type = notice.getType();
        if (type != null && type.contains("friend")) {
            if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Toast.makeText(context, ResourceUtils.getString(context, R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("NoticeDetailActivity", "accept the request of user " + notice.getWith());
            // The task's onPostExecute performs the presence exchange and the status update, then
            // calls refresh.
            new AcceptTask(this, context).execute();
        } else if (type != null && type.contains("group")) {
            // ignore repeated clicks within one second
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis();
                Log.i("NoticeDetailActivity", "click accpet btn");
                // Only the event is posted; this method leaves the notice unchanged, and the
                // screen updates when a change event or broadcast arrives.
                EventBusUtils.sendEvent(new NoticeOperationEvent(notice, "allow"));
            }
        }
    }

    /**
     * Mirrors onAcceptClicked, except that an unusable connection is reported through a ToastEvent
     * on the event bus instead of a direct Toast.
     */
    private void onRejectClicked(View view) {
        String type = notice.getType();
        if (type != null && type.contains("friend")) {
            if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure));
                return;
            }
            Log.d("NoticeDetailActivity", "reject the request of user " + notice.getWith());
            // RejectTask stores the rejected status and posts NoticeChangedEvent, which leads to
            // refresh.
            new RejectTask(this, context).execute();
        } else if (type != null && type.contains("group")){
            // ignore repeated clicks within one second
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis();
                Log.i("NoticeDetailActivity", "click reject btn");
                EventBusUtils.sendEvent(new NoticeOperationEvent(notice, "reject"));
            }
        }
    }

    private void onAvatarClicked(View view) {
        if (notice == null) {
            return;
        }
        GardeRexUtils.startUserInfoActivity(NoticeDetailActivity.this, notice.getWith());
    }

    /**
     * Members, checked with the configured username, open GroupInfoActivity with the full with
     * value. Non-members get GroupPreviewActivity with only the part before '@', so team@host
     * passes team.
     */
    private void onGroupClicked(View view) {
        String groupName = notice.getWith();
        if (groupName == null){
            return;
        }
        if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), groupName)) {
            Intent intent = new Intent(NoticeDetailActivity.this, GroupInfoActivity.class);
            intent.putExtra("aim_group", notice.getWith());
            startActivity(intent);
        } else {
            Intent intent = new Intent(NoticeDetailActivity.this, GroupPreviewActivity.class);
            intent.putExtra("aim_group", groupName.split("@")[0]);
            startActivity(intent);
        }

    }

    private View.OnClickListener acceptListener = this::onAcceptClicked;

    private View.OnClickListener rejectListener = this::onRejectClicked;

    /**
     * Colours the header and the back button by security mode. The sec colour and selector are
     * used only when the mode equals running_switch_on; any other value, including null, gets the
     * unsec pair.
     */
    private void updateTitleBar() {
        View relMainHead = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            relMainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backTitleView.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            relMainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTitleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Always re-reads the notice by id instead of trusting the cached field, so status written to
     * NoticeManager by the tasks or other code is picked up. When nothing is found, it returns
     * before touching any view, so the previous content stays on screen.
     */
    final void refresh() {
        notice = NoticeManager.getInstance().getNoticeById(noticeId);

        if (notice == null) {
            Log.w("NoticeDetailActivity", "mNotice is null");
            return;
        }

        titleView.setText(notice.getTitle());
        // Keeps the characters from index 5 up to the last colon, so a value shaped yyyy-MM-dd
        // HH:mm:ss shows MM-dd HH:mm. A time whose last colon comes before index 5, or that has no
        // colon, makes substring throw.
        timeView.setText(notice.getTime().substring(5, notice.getTime().lastIndexOf(":")));

        String type = notice.getType();
        // Header, avatar style and the main row's tap action depend on whether the type contains
        // friend or group. Any other type keeps what the layout or an earlier refresh set.
        if (type != null && type.contains("friend")) {
            backTitleView.setText(StringUtils.getStrByResId(R.string.friend_notify));
            GlideImageManager.getInstance().displayAvatar("single", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(this::onAvatarClicked);
        } else if (type != null && type.contains("group")) {
            backTitleView.setText(StringUtils.getStrByResId(R.string.group_notify));
            GlideImageManager.getInstance().displayAvatar("group", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(this::onGroupClicked);
        }


        // Null or empty types are handled as friend notices here, though they received no header,
        // avatar or tap handler above.
        if (type == null || type.length() == 0 || type.equals("add_friend_notify")
                || type.equals("acc_friend_notify") || type.equals("be_delete_friend_notify")
                || type.equals("delete_friend_notify")) {

            String status = notice.getStatus();
            // Only add_request shows the buttons. The listeners are reattached on each refresh
            // that reaches this branch.
            if ("add_request".equals(status)) {
                addedView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);

                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            } else if ("UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status)) {
                addedView.setText(ResourceUtils.getString(this, R.string.you_have_rejected_the_request));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("wait_accept".equals(status)) {
                // wait_accept hides the two buttons one by one but leaves buttonLayout's own
                // visibility unchanged.
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);

                addedView.setText(ResourceUtils.getString(this, R.string.wait_verification));
                addedView.setVisibility(View.VISIBLE);
            } else {
                // Any other status, including complete as written by AcceptTask, reads as
                // accepted, except for the two delete types, which show neither text nor buttons.
                if ("be_delete_friend_notify".equals(notice.getType()) || "delete_friend_notify".equals(notice.getType())) {
                    addedView.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.GONE);
                } else {
                    Log.i("NoticeDetailActivity", "已同意:" + notice.getWith());
                    addedView.setText(ResourceUtils.getString(context, R.string.you_have_accepted_the_request));
                    addedView.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                }
            }
        } else if ("group_request_notify_1".equals(type)){
            String status = notice.getStatus();
            if ("wait_reply".equals(status)){
                addedView.setText(ResourceUtils.getString(this, R.string.wait_verification));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("allow_join_group_1".equals(status)){
                addedView.setText(ResourceUtils.getString(this, R.string.your_request_has_been_accepted));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("reject_join_group_1".equals(status)){
                addedView.setText(ResourceUtils.getString(this, R.string.your_request_has_been_rejected));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        } else if ("group_request_notify_2".equals(type)){
            String status = notice.getStatus();
            // Only wait_handle offers the buttons; their group branch posts NoticeOperationEvent
            // with allow or reject.
            if ("wait_handle".equals(status)){
                addedView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            } else if ("allow_join_group_2".equals(status)){
                addedView.setText(ResourceUtils.getString(this, R.string.you_have_accepted_the_request));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("reject_join_group_2".equals(status)){
                addedView.setText(ResourceUtils.getString(this, R.string.you_have_rejected_the_request));
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        }
        else {
            addedView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        }

        contentView.setText(getNoticeContent(notice));

        // The additional block appears only when the notice content is neither null nor empty.
        if (notice.getContent() == null || notice.getContent().length() == 0) {
            additionalLayout.setVisibility(View.GONE);
        } else {
            additionalLayout.setVisibility(View.VISIBLE);
            additionalView.setText(notice.getContent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_layout);
        // Registered here and unregistered in onDestroy, so bus events also arrive while the
        // activity is paused.
        EventBusUtils.register(this);

        Intent intent = getIntent();
        // Read once; every later refresh looks the notice up again by this id.
        noticeId = intent.getStringExtra("intent_notice_id");
        init();
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Marks the cached notice complete when a friend add finishes for the same peer while the
     * notice still shows add_request. This only edits the in-memory object and does not redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddFriendCompleteEvent event) {
        String type = notice == null ? null : notice.getType();
        if (type != null && type.contains("friend")) {
            String with = event.getWith();
            if (TextUtils.isEmpty(with)) {
                Log.w("NoticeDetailActivity", "with is empty");
                return;
            }
            if (notice != null && with.equals(notice.getWith())) {
                if ("add_request".equals(notice.getStatus())) {
                    notice.setStatus("complete");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The receiver is created in init and registered in each onResume, so each pause undoes
        // one resume.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.NEW_NOTICE);
        intentFilter.addAction(BroadcastActions.NOTICE_STATUS_CHANGED);
        intentFilter.addAction(BroadcastActions.ROSTER_CHANGED);
        intentFilter.addAction(BroadcastActions.GROUP_CHANGED);
        // NoticeChangeReceiver turns each of the four broadcasts into a NoticeChangedEvent, so the
        // resulting refresh runs on the main thread through the bus.
        GardeRexUtils.registerNewReceiver(context, receiver, intentFilter);
    }

    /**
     * Group changes refresh only notices whose type contains group; friend notices ignore them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupChangedEvent groupChangedEvent) {
        String type = notice == null ? null : notice.getType();
        if (type != null && type.contains("group")) {
            refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeChangedEvent nce) {
        refresh();
    }

    private class NoticeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            EventBusUtils.sendEvent(new NoticeChangedEvent());
        }
    }
}
