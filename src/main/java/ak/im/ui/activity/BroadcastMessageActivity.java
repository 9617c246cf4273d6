/*
 * Lists broadcast messages and lets the user start a new broadcast or delete all existing ones.
 * Each resume reloads the list from MessageManager. processBroadcastList drops messages whose
 * targets are no longer friends or existing groups, sorts the rest by time and inserts timestamp
 * rows, and the main thread then shows either the list or the empty view. A new broadcast first
 * goes through UserListActivity under request code 6, and the users chosen there are passed on to
 * the new broadcast screen. The more button opens a popup whose delete-all action is handled by
 * DeleteAllObserver, which reloads the list; the screen closes when the user's role no longer
 * allows group sending.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastTimestampMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.module.Role;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.RecyclerViewItemDecoration;
import im.ui.view.BroadcastAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.event.CopyVisibilityEvent;
import ak.view.AKeyDialog;
import rx.RxObserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BroadcastMessageActivity extends SwipeBackActivity {

    private TextView titleBackView;
    private Button newBroadcastButton;
    private View headLayout;
    private View emptyView;
    private View moreOpView;
    private BroadcastAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Users picked in UserListActivity, stored by onActivityResult and handed to the new broadcast
     * screen.
     */
    private ArrayList aimUserList;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BroadcastMessageActivity", "recv action:" + intent.getAction());
            updateTitleStyle();
        }
    };
    /**
     * False until the first onResume, so only the first load shows the progress dialog and reports
     * failure on screen.
     */
    private boolean resumed = false;

    private void onPopupCloseClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Long.compare orders ascending by timestamp without the overflow that subtracting two longs
     * could cause.
     */
    private static int compareByTimestamp(BroadcastBaseMessage message1,
                                          BroadcastBaseMessage message2) {
        return Long.compare(message1.getTimestamp(), message2.getTimestamp());
    }

    /**
     * A null entry is skipped, each message's targets are cut down to friends and existing groups,
     * and a message left with no target is dropped. Kept messages are changed in place through
     * setSendTargets. An empty input is returned as it is.
     */
    private static List<BroadcastBaseMessage> processBroadcastList(List broadcastMsgLt) {

        if (broadcastMsgLt.size() < 1) {
            return broadcastMsgLt;
        }
        List list = new ArrayList();

        for (Object object : broadcastMsgLt) {
            BroadcastBaseMessage chatMessageImpl = (BroadcastBaseMessage) object;
            if (chatMessageImpl == null) {
                continue;
            }

            ArrayList<String> targets = chatMessageImpl.getSendTargets();
            ArrayList<String> validTargets = new ArrayList<>();
            if (targets != null) {
                for (String member : targets) {
                    if (UserManager.getInstance().isMyFriend(member)
                            || GroupManager.getInstance().groupExists(member)) {
                        validTargets.add(member);
                    }
                }
            }
            if (validTargets.size() > 0) {
                chatMessageImpl.setSendTargets(validTargets);
                list.add(chatMessageImpl);
            }
        }

        // Returning here keeps list.get(0) below from failing when every message was filtered out.
        if (list.size() < 1) {
            return list;
        }

        Comparator comparator = (o1, o2) -> compareByTimestamp((BroadcastBaseMessage) o1, (BroadcastBaseMessage) o2);
        Collections.sort(list, comparator);

        // insert a timestamp entry before the first message and wherever two messages are more than five minutes apart
        int listSize = list.size();
        // The first row is always a timestamp carrying the oldest message's time, keyed at index
        // 0.
        BroadcastBaseMessage ctMessage =
                (BroadcastBaseMessage) list.get(0);
        Map timestampMap = new LinkedHashMap();
        ChatMessageBuilder chatMessageBuilder = new ChatMessageBuilder();
        chatMessageBuilder.setTimestamp(ctMessage.getTimestamp());
        timestampMap.put(0, new BroadcastTimestampMessage(chatMessageBuilder));
        for (int i = 0; i < listSize - 1; i++) {
            BroadcastBaseMessage message = (BroadcastBaseMessage) list.get(i);
            BroadcastBaseMessage nextMessage = (BroadcastBaseMessage) list.get(i + 1);
            long lastMessageTimeStamp = message.getTimestamp();
            long nextMessageTimeStamp = nextMessage.getTimestamp();
            // A gap of more than five minutes (300000 ms) starts a new time section; a gap of
            // exactly five minutes does not.
            if (nextMessageTimeStamp - lastMessageTimeStamp > 5L * 60 * 1000) {
                // The key is the final position in the expanded list: i + 1 is the next message's
                // position before insertion, and timestampMap.size() counts the headers already
                // placed before it, including the one at 0. Example with messages at 0, 1, 10, 12
                // and 20 minutes: the 9-minute gap after the second gives 1 + 1 + 1 = 3, and the
                // 8-minute gap after the fourth gives 3 + 1 + 2 = 6.
                int index = i + 1 + timestampMap.size();
                ChatMessageBuilder chatMessageBuilderElse = new ChatMessageBuilder();
                chatMessageBuilderElse.setTimestamp(nextMessageTimeStamp);
                BroadcastTimestampMessage timestampChatMessageImpl =
                        new BroadcastTimestampMessage(chatMessageBuilderElse);
                timestampMap.put(index, timestampChatMessageImpl);
            }
        }

        // The LinkedHashMap keeps insertion order and its keys were added in ascending order, so
        // each insert lands after earlier ones have already shifted the list. In the example,
        // inserting at 0, 3 and 6 into A B C D E yields T A B T C D T E.
        Iterator iterator = timestampMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer index = (Integer) iterator.next();
            BroadcastTimestampMessage timestampChatMessageImpl = (BroadcastTimestampMessage) timestampMap.get(index);
            list.add(index.intValue(), timestampChatMessageImpl);
        }

        return list;
    }

    private void startNewBroadcast() {

        GardeRexUtils.startNewBroadcastActivity(this, aimUserList);
    }

    /**
     * Package-private so DeleteAllObserver can reload after deleting. showDialog controls both the
     * progress dialog and whether a failure switches to the empty view; silent reloads only print
     * their error.
     */
    final void loadBroadcastMessages(boolean showDialog) {
        if (showDialog) {
            showQueryingDialog();
        }

        // map sits upstream of observeOn, so processBroadcastList and its friend and group lookups
        // run before results move to the main thread.
        MessageManager.getInstance().getBroadcastMessageListWithRx()
                .map((broadcastMessageList)->processBroadcastList(broadcastMessageList))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<List<BroadcastBaseMessage>>() {
                    @Override
                    public void onNext(List<BroadcastBaseMessage> chatMessageImpls) {
                        // Called on every result, including silent reloads that showed no dialog.
                        hideLoadingDialog();
                        Log.i("BroadcastMessageActivity", "check data:" + (chatMessageImpls == null ? null : chatMessageImpls.toString()));
                        if (chatMessageImpls.size() > 0) {
                            Log.i("BroadcastMessageActivity", "size > 0," + "there's some data");
                            // The layout manager, divider decoration and adapter are set up once;
                            // decorations accumulate on a RecyclerView, so adding one on every
                            // reload would stack dividers.
                            if (adapter == null) {
                                adapter = new BroadcastAdapter(BroadcastMessageActivity.this, chatMessageImpls);
                                recyclerView.setLayoutManager(new LinearLayoutManager(BroadcastMessageActivity.this));
                                recyclerView.addItemDecoration(new RecyclerViewItemDecoration(BroadcastMessageActivity.this,
                                        R.color.white_bg_divider_color));
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.refreshData(chatMessageImpls);
                            }
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The more button is visible only while there is something to delete.
                            moreOpView.setVisibility(View.VISIBLE);
                        } else {
                            Log.i("BroadcastMessageActivity", "size == 0,"
                                    + "there's nothing data");
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            moreOpView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        if (e != null) {
                            e.printStackTrace();
                        }

                        if (showDialog) {
                            hideLoadingDialog();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            // IQException failures are passed to GardeRexUtils for handling before
                            // the empty view is shown.
                            if (e instanceof IQException) {
                                GardeRexUtils.handleIQException((IQException) e);
                            }
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    private void updateTitleStyle() {
        // Security mode selects the sec header colour and selectors; otherwise the unsec ones are
        // used.
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void openUserList() {

        // When the server is off, the dialog from checkServerOffline is shown instead of the user
        // picker.
        if (checkServerOffline()) return;
        Intent intent = new Intent(BroadcastMessageActivity.this,
                UserListActivity.class);
        intent.putExtra("purpose", "broadcast");
        // Request code 6 is matched in onActivityResult.
        startActivityForResult(intent, 6);
    }

    private void init() {

        // Registered before the views are looked up; unregistered in onDestroy.
        EventBusUtils.register(this);

        titleBackView = (TextView) findViewById(R.id.tv_title_back);

        newBroadcastButton = (Button)findViewById(R.id.btn_new_broadcast);
        newBroadcastButton.setOnClickListener(this::onNewBroadcastClick);

        recyclerView = findViewById(R.id.mRVApprovalNotification);
        headLayout = findViewById(R.id.main_head);

        emptyView = findViewById(R.id.empty_area);

        titleBackView.setOnClickListener(this::onBackClick);

        // The list stays hidden until the first load delivers data.
        recyclerView.setVisibility(View.GONE);

        moreOpView = findViewById(R.id.iv_other_op);
        moreOpView.setOnClickListener(this::onMoreClick);
    }

    private void popupWindow() {
        View view = this.getLayoutInflater().inflate(R.layout.broadcast_msg_popup_layout, null);
        Button deleteAllBtn = (Button) view.findViewById(R.id.btn_delete_all);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);

        // Cancel and a tap anywhere on the popup's root view both just dismiss it.
        cancelBtn.setOnClickListener((v)->onPopupCancelClick(v));

        view.setOnClickListener((v)-> onPopupCloseClick(v));

        deleteAllBtn.setOnClickListener((v)-> onDeleteAllClick(v));

        getIBaseActivity().showFullWindowDialog(view);
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(null,
                ResourceUtils.getString(context, R.string.loading_broadcast_message));
    }

    private void hideLoadingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void onNewBroadcastClick(View view) {

        openUserList();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onMoreClick(View view) {
        popupWindow();
    }

    /**
     * The clicked view is ignored; it is there only to match the button listener's shape.
     */
    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs the deletion on the io scheduler; DeleteAllObserver then reloads the list and closes
     * the popup.
     */
    private void onDeleteAllClick(View v) {

        MessageManager.getInstance().deleteAllBroadcastMessage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeleteAllObserver(this));

    }

    private void onPopupCancelClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    protected boolean checkServerOffline() {
        // Returns true when the server is in off mode, after showing a dialog whose message is the
        // second part of the current server status.
        boolean isServerStatusNotNormal = AppConfigManager.getInstance().isOffServerModel();
        if (isServerStatusNotNormal) {
            final AKeyDialog dialog = new AKeyDialog(this);
            dialog.setTitle(ResourceUtils.getString(context, R.string.lng_setting_nicklock_access_title));
            dialog.setMessage(AppConfigManager.getInstance().getCurrentServerStatus().getSecond());
            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.system_hint_3),
                    (v) -> dismissDialog(dialog, v));
            dialog.show();
        }
        return isServerStatusNotNormal;
    }

    /**
     * Switches straight to the empty state without reloading.
     */
    public void notifyEmpty() {
        recyclerView.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a successful result and request code 6 are required before the extras are read.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == 6) {
            // The picked users are stored in aimUserList before startNewBroadcast reads them.
            aimUserList = data.getStringArrayListExtra("aim_user_list");
            startNewBroadcast();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are only printed, so the screen can stay open without init having run.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_broadcast_messsage_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if a load returned messages.
        if (adapter != null) {
            adapter.destroy();
        }
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent event) {

        // Looks up the current user's role by its id. A null role leaves the screen open, and only
        // a role that disallows group sending closes it.
        Role role = RoleManager.getInstance()
                .getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role != null && !role.isAllow_group_send()){
            BroadcastMessageActivity.this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen refreshes the list; only the
        // first load shows the dialog.
        loadBroadcastMessages(!resumed);
        resumed = true;
        updateTitleStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme receiver is registered here and unregistered in onStop, so it runs only while
        // the screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.THEME_CHANGED);
        GardeRexUtils.registerNewReceiver(this, receiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();

    }
}
