/*
 * Lists the signed-in user's groups, split into a section for groups the user owns or manages and
 * a section for groups the user only belongs to, and lets the user pick targets to forward
 * messages, share content, send a card or return a selection. The "purpose" and "is_choose_more"
 * intent extras set the mode: multi-choice forces the broadcast mode, which adds a bar of selected
 * targets, a select-all toggle and a confirm button. In broadcast mode, selection state lives in
 * UserManager's shared selected list and reaches the UI through registered UserSelectListener
 * callbacks. A tap on a group first passes permission and read-only checks, then ForwardHelper's
 * confirmation, then handleGroupSelected. handleGroupSelected either returns a result, toggles the
 * selection, or calls newTransForm to forward through MessageManager. refreshGroups reloads,
 * filters and re-sorts the list from GroupManager on resume, on group broadcasts and on search
 * text changes.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import app.im.R;
import app.im.BroadcastActions;
import im.ui.view.HorizontalListView;
import im.ui.view.GroupListAdapter;
import im.ui.view.SelectedUserAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.GroupOrderComparator;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.Unit;

import event.TransformSuccessEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.jakewharton.rxbinding2.widget.RxTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listener.UserSelectListener;
import selection.RadioSelectAdapter;

import callback.TransformCallback;

import app.task.CreateGroupTask;

/**
 * State is shared across callbacks: groups holds the filtered but unsorted Group objects, the
 * adapter gets the sorted copy with section headers, and purpose and isChooseMore are fixed once
 * by init.
 */
public class GroupListActivity extends SwipeBackActivity {

    /**
     * Keywords appear in the search box.
     */
    String keyword;

    /**
     * Search box.
     */
    private EditText searchEdit;

    /**
     * Layout that displays when you have no group.
     */
    private LinearLayout noGroupsLayout = null;

    /**
     * Group list control.
     */
    private ListView groupList;

    /**
     * Group list data structure.
     */
    private ArrayList groups = new ArrayList();

    /**
     * Set to this in onCreate before init runs, and passed to both GroupListAdapter constructors.
     */
    private Context activityContext;

    /**
     * Looked up in init, and its background is restyled by updateTitleStyle on every refreshGroups
     * call.
     */
    private TextView titleBackText = null;

    /**
     * Adapter of group.
     */
    private GroupListAdapter groupAdapter;

    /**
     * Group item click listener.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Header view of group list.
     */
    private View headerView;

    /**
     * Text of search box.
     */
    private TextView searchText = null;

    /**
     * Adapter of selected users.
     */
    private SelectedUserAdapter selectedUserAdapter = null;

    /**
     * The list control of selected users.
     */
    private HorizontalListView selectedUserList = null;

    /**
     * Represents the purpose of selecting group.
     */
    private String purpose;

    /**
     * Confirm button.
     */
    private TextView confirmButton;

    /**
     * User selection listener.
     */
    UserSelectListener userSelectListener;

    /**
     * Select every button.
     */
    private TextView selectAllText;

    /**
     * Whether all groups are currently selected.
     */
    boolean selectAll = false;

    /**
     * Whether several targets can be chosen.
     */
    private boolean isChooseMore = false;

    /**
     * The text displays when you fail to search the group.
     */
    TextView emptyText;

    /**
     * Refreshes the group list when a group broadcast arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Registered in onResume and unregistered in onPause, so it only fires while the screen is
        // in the foreground; onResume's own refresh covers any changes made in between.
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups();
        }

    };

    /**
     * back event.
     *
     * @param source clicked view
     */
    private void onBackClick(View source) {
        // The screen is closed and the result is set to canceled, so the caller receives no
        // selection.
        finish();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Event to turn on search.
     *
     * @param source clicked view
     */
    private void onSearchClick(View source) {
        // Opens the same group search screen as onSearchViewClick; both are wired only when the
        // purpose is the preview list.
        GardeRexUtils.startSearchActivity(this, "group_search", true);
    }

    /**
     * Event of open search.
     *
     * @param source clicked view
     */
    private void onSearchViewClick(View source) {
        GardeRexUtils.startSearchActivity(this, "group_search", true);
    }

    /**
     * confirm event.
     *
     * @param source clicked view
     */
    private void onConfirmClick(View source) {
        // Multi-choice passes a null target list to newTransForm, together with isChooseMore,
        // instead of returning a result to the caller.
        if (isChooseMore) {
            newTransForm(null);
        } else {
            Intent intent = new Intent();
            // Single-choice returns the JIDs gathered in the shared selected list under
            // "aim_user_list".
            intent.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
            setResult(Activity.RESULT_OK, intent);
            finish();
            // Zero animation ids make the screen close with no transition.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles taps in the horizontal bar of selected targets. Only a Group tag toggles the adapter
     * state; any other tag is reported as deselected, which removes that target.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View avatarView = view.findViewById(R.id.avatar_img);
        Object obj = avatarView.getTag();
        boolean selected = false;
        if (obj instanceof Group) {
            selected = groupAdapter.switchSelectedState((Group) obj);
        }
        // Passes the new state to every listener and refreshes the confirm button, keeping the
        // bar, the list and the count in step.
        notifySelectionChanged(obj, selected);
    }

    private boolean onSearchKey(View view, int keyCode, KeyEvent keyEvent) {
        // Checks only ACTION_DOWN, so one Enter press triggers a single refresh rather than one
        // for down and one for up. The keyword is trimmed here, unlike in onSearchTextChanged.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            keyword = searchEdit.getText().toString().trim();
            refreshGroups();
        }

        // Returning false leaves the key event unconsumed, so the EditText still handles it
        // normally.
        return false;
    }

    /**
     * Receives the throttled text stream from init. The keyword is kept untrimmed, so surrounding
     * spaces become part of the match.
     */
    private void onSearchTextChanged(CharSequence s) {
        if (s == null) {
            keyword = null;
        } else {
            keyword = s.toString();
        }
        refreshGroups();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupslist_activity);
        activityContext = this;
        init();
    }

    @Override
    protected void onDestroy() {
        // A listener exists only in broadcast mode, where init registered it with UserManager.
        if (userSelectListener != null) {
            UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        }

        super.onDestroy();
    }

    /*
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled results are ignored, so an empty or dismissed picker does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 20:
                ArrayList<String> acts = data.getStringArrayListExtra("aim_user_list");
                // Request code 20 carries the JIDs chosen for a new group, which CreateGroupTask
                // builds with no attached message.
                CreateGroupTask task = new CreateGroupTask(getIBaseActivity(), acts, (ChatMessage) null, true);
                task.execute("CreateGroup");
                break;
        }

    }

    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // paused.
        unregisterReceiver(receiver);
    }

    /*
     * @see android.app.ActivityGroup#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (noGroupsLayout != null) {
            Log.d("GroupListActivity", "noGroupsLayout visibility:" + (noGroupsLayout.getVisibility() == View.VISIBLE) + ",noGroupsLayout.getVisibility():" + noGroupsLayout.getVisibility());
        }

        if (groupList != null) {
            Log.d("GroupListActivity", "groupList visibility:" + (groupList.getVisibility() == View.VISIBLE) + ",groupList.getVisibility():" + groupList.getVisibility());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_GROUPS);
        filter.addAction(BroadcastActions.ACTION_GROUPS_UPDATED);
        // Both group-list broadcasts lead to refreshGroups through the receiver.
        GardeRexUtils.registerNewReceiver(this, receiver, filter);

        // Get the group list and refresh the status of the group list
        refreshGroups();
    }

    /**
     * Each of these dialog handlers only closes the dialog it belongs to.
     */
    private void dismissOnlyReadDialog(AKeyDialog onlyReadDialog, View v) {
        onlyReadDialog.dismiss();
    }

    private void dismissAllReadDialog(AKeyDialog onlyReadDialog, View v) {
        onlyReadDialog.dismiss();
    }

    private void dismissCancelDialog(AKeyDialog onlyReadDialog, View v) {
        onlyReadDialog.dismiss();
    }

    /**
     * Runs when the user agrees to forward the part of the waiting batch that is allowed in a
     * read-only session.
     */
    private void transmitConfirmed(AKeyDialog onlyReadDialog, List waitingForTransmit, List canJsitDirectlyList, Group group, ChatMessage m, String media, View v) {
        onlyReadDialog.dismiss();
        // The messages that failed the review check are dropped from the shared waiting list, so
        // only the rest are forwarded.
        waitingForTransmit.removeAll(canJsitDirectlyList);
        ForwardHelper.forwardConfirm(getIBaseActivity(), group.getNickName(), purpose, m, () -> {
            return sendToGroup(group, media);
        });
    }

    private void dismissSendDialog(AKeyDialog onlyReadDialog, View v) {
        onlyReadDialog.dismiss();
    }

    /**
     * Returns Unit because ForwardHelper.forwardConfirm takes a Kotlin function that it calls once
     * the user confirms.
     */
    private Unit sendToGroup(Group group, String media) {
        return handleGroupSelected(group, media);
    }

    /**
     * The group comes from the tag of the tapped row's name view. The method runs its checks in
     * order: speaking rights, the 50-target cap, then read-only rules when the session is marked
     * read-status. Any case that neither shows a dialog nor returns ends in ForwardHelper's
     * confirmation.
     */
    private void onGroupItemClick(View view) {
        TextView txt = (TextView) view.findViewById(R.id.group_name);
        Object groupObj = txt.getTag();
        String media;
        Group group = (Group) groupObj;

        // In multi-choice mode, taps on owner-voice-only groups the user neither owns nor manages
        // are ignored.
        if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
            // The multi-choice check applies only to non-managers; owners and managers may select
            // a group even when only the owner can speak.
            if (isChooseMore && group.isOnlyOwnerVoice()) {
                return;
            }
        }

        // In multi-choice mode, once 50 or more targets are selected, tapping a group that is not
        // yet selected only shows a toast.
        if (!UserManager.getInstance().isUserSelected(group) && selectedUserAdapter.getCount() >= 50 && isChooseMore) {
            // A group that is already selected skips the cap, so it can still be tapped to
            // deselect it when 50 targets are chosen.
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_transform_1));
            return;
        }

        media = getIntent().getStringExtra("message_type");
        // The single message to forward is looked up by the "message.im.key" extra; null means a
        // batch or a shared file is being sent instead.
        final ChatMessage m = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));

        AKSessionBean bean = SessionManager.getInstance().getAKSession(group.getName());
        boolean isReadStatus = false;
        if (null != bean) {
            // Read status belongs to the session keyed by the group's name; with no session the
            // read-only checks are skipped.
            isReadStatus = bean.isReadStatus();

        }

        // Read-only checks run only in single-choice mode; multi-choice goes straight to the
        // confirmation.
        if (isReadStatus && !isChooseMore) {
            try {
                if (null != m) {

                    Attachment a = m.getAttachment();
                    if (null != a) {
                        String filename = a.getFilename();
                        if (!TextUtils.isEmpty(filename)) {
                            // Images and videos get an extension added so the file-name check can
                            // judge them by type, for example "abc" becomes "abc.jpg".
                            if ("image".equals(m.getType())) {
                                filename = filename + ".jpg";
                            } else if ("video".equals(m.getType())) {
                                filename = filename + ".mp4";
                            }

                            // The boolean argument tells the check whether the attachment is a
                            // directory.
                            boolean canJustSend = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(a.getAkcType()));
                            // When the session is read-only and the file cannot be reviewed, a
                            // notice is shown and nothing is sent.
                            if (AppConfigManager.getInstance().isOnlyReadSession() && !canJustSend) {
                                AKeyDialog onlyReadDialog = new AKeyDialog(GroupListActivity.this);
                                onlyReadDialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                onlyReadDialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content1));
                                onlyReadDialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dismissOnlyReadDialog(onlyReadDialog, v));

                                onlyReadDialog.show();
                                return;
                            }

                            String tips;
                            // The named-group tip is shown only when the file can be reviewed and
                            // is marked to send read-only; otherwise the general tip is shown.
                            if (canJustSend && a.isSendReadOnly()) {
                                tips = ResourceUtils.getString(context, R.string.only_read_send_one, group.getNickName());
                            } else {
                                tips = ResourceUtils.getString(context, R.string.only_read_send_two);
                            }

                            showSendConfirm(tips, group, media);
                            return;
                        } else {
                            Log.i("GroupListActivity", "readstatus filename is null or " + filename);
                        }

                    } else {
                        // A single message with no attachment, or with an empty file name, is
                        // logged and then falls through to the normal confirmation.
                        Log.i("GroupListActivity", "readstatus attachment is null or " + a);
                    }
                } else {

                    // With no single message, the batch waiting in MessageManager is checked one
                    // message at a time.
                    final List waitingForTransmit = MessageManager.getInstance().getWaitingForTransmit();

                    if (waitingForTransmit != null) {
                        List canJsitDirectlyList = new ArrayList();
                        boolean allSendReadOnly = true;
                        for (Object o : waitingForTransmit) {
                            ChatMessage chatMessage = (ChatMessage) o;
                            Attachment a = chatMessage.getAttachment();

                            if (a != null) {
                                String filename = a.getFilename();
                                if (!TextUtils.isEmpty(filename)) {
                                    if ("image".equals(chatMessage.getType())) {
                                        filename = filename + ".jpg";
                                    } else if ("video".equals(chatMessage.getType())) {
                                        filename = filename + ".mp4";
                                    }

                                    boolean canJustSend = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(a.getAkcType()));
                                    if (!canJustSend) {//You can't just send it.
                                        // The list collects the messages whose files cannot be
                                        // reviewed, despite its name.
                                        canJsitDirectlyList.add(chatMessage);
                                    }

                                    // Stays true only while every checked message can be reviewed
                                    // and is marked read-only. Messages with no attachment or an
                                    // empty file name leave the flag unchanged, so a batch of only
                                    // text keeps it true.
                                    if (allSendReadOnly && canJustSend && a.isSendReadOnly()) {
                                        allSendReadOnly = true;
                                    } else {
                                        allSendReadOnly = false;
                                    }
                                }
                            }
                        }

                        if (AppConfigManager.getInstance().isOnlyReadSession()) {
                            AKeyDialog onlyReadDialog = new AKeyDialog(GroupListActivity.this);
                            // The sizes match only when every waiting message failed the check.
                            // For example, with 3 waiting and 1 failing, the sizes are 1 and 3, so
                            // the partial-forward dialog is shown.
                            if (canJsitDirectlyList.size() == waitingForTransmit.size()) {
                                // None of the messages can be sent as read-only
                                onlyReadDialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                onlyReadDialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content1));
                                onlyReadDialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dismissAllReadDialog(onlyReadDialog, v));
                            } else {
                                // Some messages can't be sent as read-only; offer to forward the others
                                onlyReadDialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                onlyReadDialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content2));
                                onlyReadDialog.setPositiveButton(ResourceUtils.getString(context, R.string.cancel), v -> dismissCancelDialog(onlyReadDialog, v));
                                // The transmit button forwards only the messages that passed;
                                // cancel closes the dialog.
                                onlyReadDialog.setNegativeButton(ResourceUtils.getString(context, R.string.transmit), v -> transmitConfirmed(onlyReadDialog, waitingForTransmit, canJsitDirectlyList, group, m, media, v));
                            }

                            onlyReadDialog.show();
                            return;
                        }

                        String tips;
                        // This tip path is reached only when the session itself is not read-only.
                        if (allSendReadOnly) {
                            tips = ResourceUtils.getString(context, R.string.only_read_send_one, group.getNickName());
                        } else {
                            tips = ResourceUtils.getString(context, R.string.only_read_send_two);
                        }

                        showSendConfirm(tips, group, media);
                        return;
                    } else {
                        // With neither a single message nor a batch, the content comes from a
                        // shared stream URI, such as a share from another app.
                        Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        Uri destUri = uri;

                        if(null != destUri) {
                            // The shared file is judged by its resolved path and is never treated
                            // as a directory.
                            boolean canJustSend = FileUtil.judgeCanReviewByFileName(FileUtil.getPath(this, destUri), false);
                            if (!canJustSend) {
                                AKeyDialog onlyReadDialog = new AKeyDialog(GroupListActivity.this);
                                onlyReadDialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                onlyReadDialog.setMessage(ResourceUtils.getString(context, R.string.send_dialog_hint_content1));
                                onlyReadDialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dismissSendDialog(onlyReadDialog, v));

                                onlyReadDialog.show();
                                return;
                            }
                        }
                        //can jump directly
                    }
                }//end else

            } catch (Exception ex) {
                // Any exception in the checks is logged, and the tap still goes on to the normal
                // confirmation below.
                GardeRexUtils.logException(ex);
            }
        }//end if isReadStatus
        // All cases that did not return above end here, so the user confirms before
        // handleGroupSelected runs.
        ForwardHelper.forwardConfirm(getIBaseActivity(), group.getNickName(), purpose, m, () -> {
            return sendToGroupAfterCheck(group, media);
        });
    }

    /**
     * Same role as sendToGroup; it is a separate method reference for the confirmation that
     * follows the checks.
     */
    private Unit sendToGroupAfterCheck(Group group, String media) {
        return handleGroupSelected(group, media);
    }

    /**
     * Toggles between selecting and clearing every listed group; the toggle text shows the action
     * the next tap will take.
     */
    private void onSelectAllClick(View view) {
        if (!selectAll) {
            selectAll = true;
            selectAllText.setText(ResourceUtils.getString(this, R.string.deselect_all));
            for (Object groupObj : groups) {
                Group group = (Group) groupObj;

                // Groups where the user is banned from speaking are skipped and get no selection
                // callback.
                boolean isMemberBanned = group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
                // Cancel select.
                if (isMemberBanned) {
                    continue;
                }

                // Prevent all bans.
                if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {

                    if (group.isOnlyOwnerVoice()) {//To control the banned switch
                        continue;
                    }
                }
                // Listeners are told about each eligible group before the adapter's own selected
                // state is set.
                notifySelectionChanged(groupObj, true);
            }
            groupAdapter.selectAll();
        } else {
            selectAll = false;
            selectAllText.setText(ResourceUtils.getString(this, R.string.select_all));
            // Clearing notifies every group in the list, whether or not it was selected.
            for (Object groupObj : groups) {
                notifySelectionChanged(groupObj, false);
            }
            groupAdapter.deselectAll();
        }
    }

    /**
     * Reloads all groups from GroupManager, drops those whose nickname does not contain the
     * keyword, and shows either the sorted list or the empty layout.
     */
    private void refreshGroups() {
        groups = GroupManager.getInstance().getAllGroup();

        /**
         * Match a specified string.
         */
        boolean showMatchNickNameText = false;

        // Do not display the group if it does not conform to expectations.
        // filter by keyword
        if (!TextUtils.isEmpty(keyword)) {
            // Filtering uses an Iterator so that items can be removed safely during the loop.
            // String.contains is case-sensitive, so "Team" does not match "team".
            for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                Group group = (Group) iterator.next();
                String nickName = group.getNickName();
                if (!nickName.contains(keyword)) {
                    iterator.remove();
                    // Records that the keyword removed at least one group, which selects the
                    // empty-state text. For example, keyword "abc" with 2 groups that do not match
                    // leaves an empty list and the flag true, so the not-found text names "abc".
                    showMatchNickNameText = true;
                }
            }
        }

        if (!groups.isEmpty()) {
            // The adapter gets a sorted copy with section headers, while the groups field stays as
            // filtered Group objects.
            groupAdapter.refreshList(sortGroups(groups));
            noGroupsLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        } else {
            noGroupsLayout.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);

            // With no groups at all, the flag stays false and the general no-group tip is shown,
            // even if a keyword is set.
            if (showMatchNickNameText) {
                emptyText.setText(ResourceUtils.getString(context, R.string.not_find_specified_nickname_s_group, keyword));
            } else {
                emptyText.setText(ResourceUtils.getString(context, R.string.no_group_tips));
            }
            Log.i("GroupListActivity", "groupList is emp1ty.");
        }

        // Reapplies the secure or normal title colors on every refresh.
        updateTitleStyle();
    }

    /**
     * Shows the number of selected targets on the confirm button and sets whether it can be
     * pressed, then redraws both the selected bar and the group list.
     */
    private void updateConfirmButton() {
        int count = selectedUserAdapter.getCount();

        if (count > 0) {
            // With 3 selected, the confirm_x format gets 3 in its placeholder; with 0, the plain
            // confirm text is used.
            confirmButton.setText(String.format(ResourceUtils.getString(context, R.string.confirm_x), count));
        } else {

            confirmButton.setText(ResourceUtils.getString(context, R.string.confirm));
        }

        // Group creation keeps the button enabled even with nothing selected.
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        } else if (count == 0) {
            // Other purposes disable the button at zero and dim it to 0.7 opacity as a visual cue.
            confirmButton.setClickable(false);
            confirmButton.setAlpha(0.7f);
        } else {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        }

        selectedUserAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }

    private void updateTitleStyle() {
        View mainHead = findViewById(R.id.main_head);

        // The security state chosen by AKeyManager sets both the header color and the back-button
        // selector.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Asks the user to confirm sending to a read-only group.
     *
     * @param txt   the message of the dialog
     * @param group the target group
     * @param media the type of the message to send
     */
    private void showSendConfirm(String txt, final Group group, final String media) {
        // The send button calls handleGroupSelected directly, so this path does not show
        // ForwardHelper's confirmation.
        getIBaseActivity().showAlertDialog(txt, ResourceUtils.getString(context, R.string.send), ResourceUtils.getString(context, R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        handleGroupSelected(group, media);
                    }

                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        getIBaseActivity().dismissAlertDialog();
                    }

                });
    }

    /**
     * Reads the mode from the intent, wires the views and adapters for that mode, and sets up the
     * search box; the list is empty until the first refreshGroups in onResume.
     */
    private void init() {
        Intent intent = getIntent();
        if (!(intent == null)) {
            purpose = intent.getStringExtra("purpose");
            isChooseMore = intent.getBooleanExtra("is_choose_more", false);
            if (isChooseMore) {
                // Multi-choice always overrides the purpose passed in the intent with broadcast.
                purpose = "broadcast";
            }
        }

        getIBaseActivity().setBackText(R.string.user_group);
        noGroupsLayout = (LinearLayout) findViewById(R.id.no_groups_layout);
        emptyText = (TextView) findViewById(R.id.mTVEmpty);
        noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));


        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        selectAllText = (TextView) findViewById(R.id.tvSelectAll);


        titleBackText.setOnClickListener(v -> onBackClick(v));

        itemClickListener = view -> onGroupItemClick(view);

        // Only broadcast mode shows and wires the select-all toggle.
        if ("broadcast".equals(purpose)) {
            selectAllText.setVisibility(View.VISIBLE);
            selectAllText.setOnClickListener(tv -> onSelectAllClick(tv));
        }

        groupList = (ListView) findViewById(R.id.groups_list);

        headerView = LayoutInflater.from(context).inflate(R.layout.search_header, null);

        // The search header is attached only for the preview purpose; other modes use the
        // et_search box alone.
        if ("normal_group_list_preview".equals(purpose)) {
            groupList.addHeaderView(headerView);
            searchText = (TextView) headerView.findViewById(R.id.search_txt);
            searchText.setHint(ResourceUtils.getString(context, R.string.search_group));
            searchText.setOnClickListener(v -> onSearchClick(v));
            headerView.findViewById(R.id.search_view).setOnClickListener(v -> onSearchViewClick(v));
        }

        if ("broadcast".equals(purpose)) {
            // The groups field is still the empty initial list here, so the adapter starts empty
            // until refreshGroups fills it.
            groupAdapter = new GroupListAdapter(activityContext, sortGroups(groups), (short) 1, isChooseMore);
            selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
            confirmButton = (TextView) findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(b -> onConfirmClick(b));
            findViewById(R.id.view_select_targets).setVisibility(View.VISIBLE);
            // The bar is backed by UserManager's shared selected list, so selections made through
            // listeners appear here.
            selectedUserAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
            selectedUserList.setAdapter(selectedUserAdapter);
            updateConfirmButton();

            userSelectListener = new RadioSelectAdapter(this, false) {

                @Override
                public void callback(Object o, boolean b) {
                    // After the base selection handling, the bar is redrawn so it shows the
                    // change.
                    super.callback(o, b);
                    selectedUserAdapter.notifyDataSetChanged();
                }

            };
            // Unregistered in onDestroy; without that, UserManager would keep calling into a
            // destroyed activity.
            UserManager.getInstance().registerUserSelectListener(userSelectListener);

            // Item click listener of the selected targets
            selectedUserList.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        } else {
            // Non-broadcast modes use the plain adapter, which shows no selection controls.
            groupAdapter = new GroupListAdapter(activityContext, sortGroups(groups));
        }
        groupAdapter.setOnClickListener(itemClickListener);
        groupList.setAdapter(groupAdapter);
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchEdit.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        CharSequence chars = searchEdit.getText();

                        // Keeps the box at 128 characters. For example, with 120 characters
                        // present and 20 pasted, a toast is shown and only the first 8 pasted
                        // characters are kept.
                        if (chars.length() + source.length() > 128) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_10, 128));
                            // Keep only as much of the input as still fits
                            source = source.subSequence(0, Math.max(0, 128 - chars.length()));
                        }
                        return source;
                    }
                }
        });

        // Enter triggers an immediate trimmed search, separate from the throttled text stream
        // below.
        searchEdit.setOnKeyListener((view, keyCode, keyEvent) -> onSearchKey(view, keyCode, keyEvent));

        // Text changes are throttled so that the list refreshes at most once every 300 ms, using
        // the latest text, on the main thread. RxBinding also emits the current text when
        // subscribed, which causes one refresh at startup.
        clickDispoable = RxTextView.textChanges(searchEdit).toFlowable(BackpressureStrategy.LATEST)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sq -> onSearchTextChanged(sq));

        // Whether the read-only icon is shown depends on the purpose, as decided by
        // SessionManager.
        groupAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
    }


    /**
     * Returns a new list made of an "own" header string followed by the sorted owned or managed
     * groups, then an "in" header followed by the sorted member groups. A header is left out when
     * its section is empty.
     */
    private ArrayList sortGroups(ArrayList groups) {
        GroupOrderComparator comparator = new GroupOrderComparator();

        String username = AppConfigManager.getInstance().getUsername();

        ArrayList ownerGroups = null;
        ArrayList memberGroups = null;

        for (Object obj : groups) {
            Group group = (Group) obj;

            // Groups the user manages count as owned, so they are listed in the first section.
            if (group.isOwnerOrManager(username)) {
                if (ownerGroups == null) {
                    ownerGroups = new ArrayList();
                }
                ownerGroups.add(group);
            } else {
                if (memberGroups == null) {
                    memberGroups = new ArrayList();
                }
                memberGroups.add(group);
            }
        }
        // The capacity is the group count plus room for the two header strings.
        ArrayList allGroups = new ArrayList(groups.size() + 2);

        // Build the list of sorted groups (categorized by ownership).
        if (ownerGroups != null) {
            Collections.sort(ownerGroups, comparator);
            // The adapter receives String headers mixed with Group items. For example, one owned
            // and two member groups become [own header, g1, in header, g2, g3].
            allGroups.add(ResourceUtils.getString(context, R.string.contacts_groups_own));
            allGroups.addAll(ownerGroups);
        }

        if (memberGroups != null) {
            Collections.sort(memberGroups, comparator);
            allGroups.add(ResourceUtils.getString(context, R.string.contacts_groups_in));
            allGroups.addAll(memberGroups);
        }
        return allGroups;
    }

    /**
     * Builds the messages that newTransForm sends. Purposes that match none of the branches return
     * an empty list.
     */
    private List getMessagesToForward() {
        List<ChatMessage> messagesToForward = new ArrayList<ChatMessage>();

        if (isChooseMore) {
            ChatMessage msg = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
            if (msg != null) {
                messagesToForward.add(msg);
            } else {
                // Multi-choice prefers the single message and otherwise falls back to the waiting
                // batch.
                messagesToForward = MessageManager.getInstance().getWaitingForTransmit();
            }
        } else {
            // In single-choice mode, each of these purpose constants chooses one source: the
            // single temporary message, the waiting batch, or a share message built from the
            // intent.
            if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                messagesToForward.add(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")));
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                messagesToForward = MessageManager.getInstance().getWaitingForTransmit();
            } else if ("me.chatbot.ak_share_action".equals(purpose)) {
                // The share message is built from the current intent, with the user's own JID as
                // the sender.
                messagesToForward.add(GardeRexUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe().getJID(),
                        "single", getIntent()));
            }
        }
        return messagesToForward;
    }

    /**
     * Sends the change to every listener registered with UserManager, including the adapter this
     * screen registered, then updates the confirm button and redraws.
     */
    private void notifySelectionChanged(Object obj, boolean selected) {
        List<UserSelectListener> listeners = UserManager.getInstance().getUserSelectListeners();
        for (UserSelectListener listener : listeners) {
            listener.callback(obj, selected);
        }
        updateConfirmButton();
    }


    /**
     * Returns Unit so that it can serve as the Kotlin callback for ForwardHelper. Card purposes
     * return the group to the caller; broadcast toggles the selection; the remaining purposes
     * check the group's rules and forward to this one group.
     */
    private Unit handleGroupSelected(Group group, String media) {
        Intent intent = new Intent();
        if ("select_a_target_send_card".equals(purpose) || "send_card_select_a_target".equals(purpose)) {
            intent.putExtra("aim_group", group.getName());
            intent.putExtra("ucg-n", group.getName().split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            setResult(Activity.RESULT_OK, intent);
            finish();
            return Unit.INSTANCE;
        }

        // In broadcast mode, confirming a group only toggles its selection, and forwarding waits
        // for the confirm button.
        if ("broadcast".equals(purpose)) {
            boolean selected = groupAdapter.switchSelectedState(group);

            notifySelectionChanged(group, selected);

            return Unit.INSTANCE;
        }
        // Forwarding from a chat and outside shares both check speaking rights and audio-only mode
        // before sending.
        if (getIntent().getBooleanExtra("message_forwarding", false) || "outside_send".equals(purpose)) {
            if (group.isOnlyOwnerVoice()) {//to control banned
                Log.i("GroupListActivity", "group owner is:" + group.getOwner() + ",is owner:" + group.isOwner(AppConfigManager.getInstance().getUsername()));
                // When only the owner may speak, non-managers get a toast and nothing is sent.
                if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                    //No voice
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_banned_select_mode));
                } else {
                    //has voice
                    if (group.isOnlyAudio() && !"audio".equals(media)) {//Only the audio message send mode of the group is not audio type messages
                        // An audio-only group accepts only the "audio" message type; anything else
                        // shows a toast.
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_audio_select_mode));
                    } else {
                        newTransFormSingle(group);
                    }
                }
            } else {//To control the group open
                if (group.isOnlyAudio() && !"audio".equals(media)) {//Only the audio message sending mode of the group is not audio type messages
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_audio_select_mode));
                } else {
                    newTransFormSingle(group);
                }
            }
        } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            // This purpose forwards with no checks.
            newTransFormSingle(group);
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            IMMessage m = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
            // A null destroy flag is treated as an empty string, so the comparison cannot throw.
            String desString = m.getDestroy() == null ? "" : m.getDestroy();
            // Burn-after-read messages are refused for groups that forbid them.
            if (desString.equals("burn_after_read") && group.isForbiddenBurn()) {
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                return Unit.INSTANCE;
            }
            // Cards are refused when the group disallows them, unless the current user owns or
            // manages the group.
            if (m.getType().equals("card") && !group.isAllowSendCard()
                    && !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_send_card));
                return Unit.INSTANCE;
            }

            newTransFormSingle(group);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            List<ChatMessage> messages = MessageManager.getInstance().getWaitingForTransmit();
            for (ChatMessage message : messages) {
                // One burn-after-read message in the batch blocks the whole batch for a group that
                // forbids them.
                if ("burn_after_read".equals(message.getDestroy()) && group.isForbiddenBurn()) {
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                    return Unit.INSTANCE;
                }
            }
            newTransFormSingle(group);
        } else {
            // Any other purpose forwards to the single group with no checks.
            newTransFormSingle(group);
        }

        return Unit.INSTANCE;
    }

    /**
     * Forward messages.
     *
     * @param aimList The target of transmit messages.
     */
    public void newTransForm(ArrayList<Object> aimList) {
        // Forwards the chosen messages through MessageManager, passing the intent type, the shared
        // stream URI and the intent itself, so that shared content can be sent too. A null aimList
        // is used by multi-choice confirm.
        MessageManager.getInstance().newTransform(GroupListActivity.this, getMessagesToForward(), new Object[]{getIntent().getType(), (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()}, new TransformCallback() {

            /**
             * Shows the forwarding-failed toast.
             */
            private void showFailedToast() {
                // The failure text is read from the application's resources, not from this
                // activity's context.
                String failString = ResourceUtils.getString(AKApplication.getResourceForString(), R.string.forwarding_failed);

                getIBaseActivity().showToast(failString);
            }

            /**
             * Notifies the success and closes the selection screens.
             */
            private void showSuccessAndClose() {
                // Notify listeners that forwarding succeeded.
                EventBusUtils.sendEvent(new TransformSuccessEvent());

                // Close the personnel selection interface.
                AKApplication.closeChooseMemberActivity();

                // Success also sends a TransformSuccessEvent and closes the member chooser before
                // the toast is shown.
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_transform_8));
            }

            @Override
            public void onFailed() {
                // The callbacks move to the UI thread, so the toasts show whatever thread
                // MessageManager reports from.
                runOnUiThread(() -> showFailedToast());
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> showSuccessAndClose());
            }

        }, aimList, isChooseMore);
    }

    /**
     * Wraps a single group or other target in a one-item list for newTransForm.
     */
    public void newTransFormSingle(Object aim) {
        ArrayList<Object> aimList = new ArrayList<Object>();
        aimList.add(aim);
        newTransForm(aimList);
    }


}
