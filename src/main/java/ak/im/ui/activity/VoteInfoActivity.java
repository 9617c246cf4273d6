/*
 * Shows one group vote or review and lets the current user vote, edit their feedback, and, where
 * allowed, close it, delete it or transmit its feedback. onCreate runs init, which resolves the
 * group and vote id from the intent, hides the content and starts queryVoteInfo. queryVoteInfo
 * fetches the vote on an IO thread, asks for info on voters who are not group members, and hands
 * the response to bindVoteInfo on the main thread. bindVoteInfo stores voteInfo, which the click
 * handlers read later, and sets visibility from the task status, the user's own result and the
 * visible-personnel setting. Each successful write re-queries quietly; a successful delete, or a
 * matching VoteDestroyedEvent, finishes the activity.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.VoterListAdapter;
import im.ui.view.VoteTypeAdapter;
import im.ui.view.GroupUserAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;
import app.presenter.impl.AttachDownloadPresenterImpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import event.VoteDestroyedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import views.AttachmentView;

import java.util.ArrayList;
import java.util.List;

import listener.SoftKeyboardListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.AttachDownloadPresenter;

import display.DisplayNameUtil;

import rx.RxObserver;

/**
 * 投票、评议信息页面
 */
public class VoteInfoActivity extends SwipeBackActivity implements AttachmentView
{
    /**
     * Read from the "vote_id" extra in init; stays -1 when the extra is missing. It is sent with
     * every query, vote, close and delete request, and it is matched against incoming
     * VoteDestroyedEvent ids.
     */
    private long voteId = -1;
    private TextView subjectView;
    private TextView visualRangeView;
    private TextView feedbackRangeHintView;
    private EditText feedbackEdit;
    private Button voteButton;
    private ImageView otherOpView;
    /**
     * Resolved once in init. If it is null, the activity finishes before the presenter, attachment
     * views or query are set up, so the later methods that dereference it are never reached.
     */
    private Group group;
    private View emptyAreaView;
    private RecyclerView attachRecyclerView;
    private View attachInfoView;
    private TextView titleBackView;
    private AttachDownloadPresenter attachPresenter;
    /**
     * Null until the first successful query, then replaced on every rebind. The popup actions and
     * the voter-detail clicks do nothing while it is null.
     */
    private Garderex.MucVoteInfo voteInfo;
    private RecyclerView votedMemberView;
    private RecyclerView unvotedMemberView;
    private View mainHeadView;

    /**
     * Called through AttachmentView to give the attachment list a vertical linear layout and the
     * supplied adapter.
     */
    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        LinearLayoutManager manager = new LinearLayoutManager(VoteInfoActivity.this);
        attachRecyclerView.setLayoutManager(manager);
        attachRecyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilt on every bindVoteInfo. submitVote reads the currently selected option indexes from
     * it, so a vote can only be submitted after at least one bind.
     */
    VoterListAdapter optionAdapter;

    /**
     * The no-title feature is requested before super.onCreate and setContentView, because window
     * features must be requested before content is set. Any exception during setup, including from
     * init, is only printed, and the activity stays open. The EventBus registration here pairs
     * with the unregistration in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_info_layout);
            EventBusUtils.register(this);
            init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Delivered on the main thread. Only an event for the vote shown here closes the screen;
     * events for other votes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoteDestroyedEvent event) {
        if (voteId == event.getVoteID()) {
            Log.i("VoteInfoActivity", "remote destroy review");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recolors the title bar on every resume. The group may be null here if init has already
        // finished the activity; refreshTitleColor handles that.
        refreshTitleColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver lives only between onStart and onStop, so title refresh broadcasts are
        // handled only while the activity is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        GardeRexUtils.registerNewReceiver(this,refreshReceiver,filter);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart. Without it the receiver would stay registered
        // after the activity stops.
        unregisterReceiver(refreshReceiver);
        super.onStop();

    }

    /**
     * Recolors the title bar for any ACTION_REFRESH_TITLE broadcast received while the activity is
     * started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };


    /**
     * Every popup button first dismisses the full-window dialog, so the popup never stays open
     * after a choice.
     */
    private void onCancelClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onPopupBackgroundClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Only starts the delete once a vote has been loaded; before the first successful query the
     * tap just closes the popup.
     */
    private void onDeleteClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        if (voteInfo != null) {
            deleteVote();
        }
    }

    private void onCloseVoteClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        if (voteInfo != null) {
            closeVote();
        }
    }
    private void onTransmitFeedbackClick(View view)
    {
        getIBaseActivity().dismissFullWindowDialog();
        if(voteInfo!=null){
            // The file-send setting is checked again at click time, even though popupWindow
            // already hides this button when sending is unsupported.
            if(!AppConfigManager.getInstance().isSupportFileSend()){
                Log.w("VoteInfoActivity","forbidden send file");
                getIBaseActivity().showToast(R.string.forbidden_send_file);
                return;
            }
            transmitFeedback();
        }
    }

    /**
     * Runs inside map on the IO thread, before the response reaches the main thread. For each
     * voter who is not a member of the group, it requests their user info from UserManager by
     * name. It returns the response unchanged. An empty voter list skips the loop.
     */
    private Garderex.MucVoteInfoQueryResponse fetchMissingVoters(Garderex.MucVoteInfoQueryResponse resp){
        Garderex.MucVoteInfo info = resp.getMucVoteInfo();
        Garderex.MucVoteResult result = info.getResult();
        List<Garderex.UserMucVoteResult> list = result.getUserVoteResultListList();
        if(list.size()>0) {
            for (Garderex.UserMucVoteResult vr : list) {
                String username = vr.getVoter();
                if(!group.isMemberInGroup(username)){
                    UserManager.getInstance().getUserInfoByName(username,true,false);
                }
            }
        }
        return resp;
    }


    /**
     * Looks up the views, wires the back, more and vote buttons, resolves group and voteId, and
     * hides all vote content until bindVoteInfo shows it. It ends with the first query, which
     * shows a progress dialog.
     */
    private void init() {
        Intent intent = getIntent();
        titleBackView = findViewById(R.id.tv_title_back);
        otherOpView = findViewById(R.id.iv_other_op);
        subjectView =  findViewById(R.id.tv_vote_subject);
        visualRangeView =  findViewById(R.id.tv_visual_range);

        feedbackRangeHintView = findViewById(R.id.tv_feedback_visible_range_hint);
        // The feedback-range hint starts hidden. bindVoteInfo hides it again whenever the user
        // already has a result.
        feedbackRangeHintView.setVisibility(View.GONE);

        feedbackEdit = findViewById(R.id.ev_vote_feedback);
        voteButton =  findViewById(R.id.btn_vote);
        votedMemberView = findViewById(R.id.gv_voted_member);
        unvotedMemberView = findViewById(R.id.gv_unvot_member);

        // This is the initial listener, which submits a new vote. bindVoteInfo replaces it with
        // the modify-feedback listener once the user has a result.
        voteButton.setOnClickListener(this::onVoteClick);
        otherOpView.setOnClickListener(this::onMoreClick);
        mainHeadView = findViewById(R.id.main_head);

        emptyAreaView = findViewById(R.id.empty_area);
        titleBackView.setOnClickListener(this::onBackClick);

        // The "aim_group" extra is first converted to a simple name, and that name is then used to
        // look up the Group.
        group = GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")));
        voteId = intent.getLongExtra("vote_id", -1);

        // Returning here skips the rest of setup, so the attachment views, presenter, keyboard
        // listener and query are never created for an unknown group.
        if (group == null) {
            Log.w("VoteInfoActivity", "group is null finish activity.");
            finish();
            return;
        }

        attachInfoView = findViewById(R.id.view_attach_info);
        attachRecyclerView = findViewById(R.id.vote_attach_view);

        emptyAreaView.setVisibility(View.VISIBLE);
        attachRecyclerView.setHasFixedSize(true);
        attachRecyclerView.setNestedScrollingEnabled(false);


        // The vote body, attachments, vote button, more button and feedback box all start hidden.
        // bindVoteInfo turns each one on according to the loaded data, while the empty area stays
        // visible in the meantime.
        findViewById(R.id.vote_info_layout).setVisibility(View.GONE);
        attachInfoView.setVisibility(View.GONE);
        voteButton.setVisibility(View.GONE);
        otherOpView.setVisibility(View.GONE);
        feedbackEdit.setVisibility(View.GONE);
        attachPresenter = new AttachDownloadPresenterImpl(this,getIBaseActivity(),1);
        // The feedback box shows its cursor only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {
                feedbackEdit.setCursorVisible(false);
            }

            @Override
            public void softKeyboardOpen() {
                feedbackEdit.setCursorVisible(true);
            }
        });
        queryVoteInfo(true);
    }

    /**
     * Set in bindVoteInfo when the current username equals the vote's originator, and read by
     * popupWindow. It is false until the first bind.
     */
    boolean isLauncher;
    /**
     * Builds the more-actions popup each time it is opened. The delete and close buttons are set
     * visible only for the originator; otherwise they keep the layout's own visibility. The
     * transmit button is shown or hidden from the file-send setting.
     */
    private void popupWindow() {
        View view = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
        Button doBtn = view.findViewById(R.id.btn_do);
        doBtn.setText(ResourceUtils.getString(this, R.string.delete_vote));

        Button cancelBtn = view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(v->onCancelClick(v));
        view.setOnClickListener((v)->onPopupBackgroundClick(v));
        doBtn.setOnClickListener((v->onDeleteClick(v)));
        Button closeVoteBtn = view.findViewById(R.id.btn_close_vote);
        closeVoteBtn.setOnClickListener(v->onCloseVoteClick(v));
        Button transmitFeedBtn = view.findViewById(R.id.btn_transmit_feedback);
        transmitFeedBtn.setOnClickListener(v->onTransmitFeedbackClick(v));
        if (isLauncher) {
            doBtn.setVisibility(View.VISIBLE);
            closeVoteBtn.setVisibility(View.VISIBLE);
        }
        if(!AppConfigManager.getInstance().isSupportFileSend()){
            Log.w("VoteInfoActivity","forbidden send file");
            transmitFeedBtn.setVisibility(View.GONE);
        }else{
            transmitFeedBtn.setVisibility(View.VISIBLE);
        }
        getIBaseActivity().showFullWindowDialog(view);
    }

    /**
     * showing is true only for the first query from init; refreshes after vote, feedback or close
     * pass false. The flag controls whether the progress dialog is shown and whether a failure
     * changes the screen. onNext dismisses the dialog whatever the flag is, then binds the
     * returned vote.
     */
    private void queryVoteInfo(boolean showing) {
        if (showing)
            showQueryDialog();
        GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId).map((resp)->{
            return fetchMissingVoters(resp);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteInfoQueryResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // A failed quiet refresh is only logged, and the screen keeps what was
                        // last bound. A failed first load shows the empty area and the bottom
                        // layout, and IQExceptions are passed to the shared handler.
                        if (showing) {
                            dismissQueryDialog();
                            if (e instanceof IQException)
                                GardeRexUtils.handleIQException((IQException) e);
                            emptyAreaView.setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_bottom_layout).setVisibility(View.VISIBLE);
                        }
                        if (e != null)
                            e.printStackTrace();
                        Log.w("VoteInfoActivity", "query vote info error");
                    }

                    @Override
                    public void onNext(Garderex.MucVoteInfoQueryResponse rep) {
                        dismissQueryDialog();
                        Garderex.MucVoteInfo info = rep.getMucVoteInfo();
                        bindVoteInfo(info);
                    }
                });
    }

    private void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Security groups get the secure title colors and selectors. Any other case, including a null
     * group, gets the non-secure ones.
     */
    private void refreshTitleColor(){
        if(group != null && group.isSecurity()){
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Fills the whole screen from one MucVoteInfo and stores it in voteInfo. It sets the
     * originator name and avatar, the status and subject, attachments, option list, the user's own
     * feedback, vote totals and voter lists, then hides the empty area. It can run many times,
     * because each write re-queries.
     */
    private void bindVoteInfo(Garderex.MucVoteInfo info) {
        voteInfo = info;
        String msg = "";
        String originator = info.getOriginator();
        GroupUser gu = group.getMemberByName(originator);
        TextView launcherView = findViewById(R.id.tv_vote_launcher);
        // The originator's name comes from their group membership when possible, otherwise from
        // UserManager. If neither is found, the label is set to an empty string.
        if (gu != null)
            msg = DisplayNameUtil.getGroupUserDisplayNameWithOrg(gu, group);
        else {
            User u = UserManager.getInstance().getUserInfoByName(originator,false,false);
            if (u != null)
                msg = DisplayNameUtil.getUserDisplayNameWithOrg(u);
        }
        launcherView.setText(msg);
        ImageView launcherAvaterView = findViewById(R.id.iv_vote_launcher);
        GlideImageManager.getInstance().displayUserAvatar(originator, launcherAvaterView);
        Garderex.TaskStatus taskStatus = info.getStatus();
        TextView statusView = findViewById(R.id.iv_vote_running_status);
        subjectView.setText(info.getSubject());
        GroupManager.getInstance().generateVoteData(info);
        // While the vote is running, the vote button and feedback box are shown, but the button
        // starts disabled. In this file it is re-enabled only further down, when the user already
        // has a result.
        if (Garderex.TaskStatus.Running == taskStatus) {
            statusView.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_running));
            statusView.setBackgroundColor(getResources().getColor(R.color.red));
            voteButton.setVisibility(View.VISIBLE);
            feedbackEdit.setVisibility(View.VISIBLE);
            disableVoteFeedbackBtn();
        } else {
            statusView.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_closed));
            statusView.setBackgroundColor(getResources().getColor(R.color.gray_d8));
            feedbackEdit.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
        }

        // Attachment paths stored locally are looked up by the vote id as a string and passed to
        // the presenter along with the attachment list.
        if (info.getAttachmentListCount() > 0) {
            JSONArray pathArray = MessageManager.getAttachPathList(Long.toString(info.getMucVoteId()));
            attachPresenter.inflateData(info.getAttachmentListList(), pathArray);
            attachInfoView.setVisibility(View.VISIBLE);
        } else {
            attachInfoView.setVisibility(View.GONE);
        }

        int maxUserOptionCount = info.getMaxUserOptionCount();
        ((TextView) findViewById(R.id.tv_vote_option)).setText(VoteTypeAdapter.getDescriptionByVoteType(maxUserOptionCount, info.getOptionListCount()));
        RecyclerView recyclerView = findViewById(R.id.rv_vote_op_list);
        optionAdapter = new VoterListAdapter(this, info, maxUserOptionCount, AppConfigManager.getInstance().getUsername(),group);
        recyclerView.setAdapter(optionAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        findViewById(R.id.vote_info_layout).setVisibility(View.VISIBLE);

        TextView totalTicketView = findViewById(R.id.tv_total_ticket);
        boolean votedFlag = false;
        Garderex.MucVoteResult result = info.getResult();
        Garderex.UserMucVoteResult myVotedResult = null;
        if (result != null) {
            myVotedResult = result.getMyVotedResult();
            // The user has already voted. The feedback box is shown, but it is disabled if the
            // vote is closed. The button turns into an enabled "modify feedback" button bound to
            // this result. Example: a closed vote the user voted in shows their feedback
            // read-only, because the closed branch above already hid the vote button. votedFlag
            // becomes true only if the saved result has feedback.
            if (result.hasMyVotedResult()) {
                feedbackEdit.setVisibility(View.VISIBLE);
                if (info.getStatus() == Garderex.TaskStatus.Closed) {
                    feedbackEdit.setEnabled(false);
                }
                if (myVotedResult.hasFeedback()) {
                    feedbackEdit.setText(myVotedResult.getFeedback());
                    feedbackEdit.setSelection(myVotedResult.getFeedback().length());
                    votedFlag = true;
                }else{
                    feedbackEdit.setText("");
                }
                hideFeedbackVisibleRangeHint();
                voteButton.setText(ResourceUtils.getString(context, R.string.modify_feedback));
                // An effectively final copy so that the lambda below can capture it.
                Garderex.UserMucVoteResult finalMyVotedResult = myVotedResult;
                voteButton.setOnClickListener(v -> onModifyFeedbackClick(finalMyVotedResult, v));
                enableVoteFeedbackBtn();
            }
        }

        String username = AppConfigManager.getInstance().getUsername();

        Garderex.VisiblePersonnel visiblePersonnel = info.getVisiblePersonnel();
        boolean isOwnerOrManager = group.isOwnerOrManager(username);
        isLauncher = (username.equals(originator));
        // Full results are shown to the originator, to owners and managers when visibility is
        // MUCOWNER_AND_ADMINISTRATOR, and to everyone when it is ALL. Example: a plain member on
        // an ALL vote sees the more button, the range, the total and the voter lists; a plain
        // member on an owner-only vote does not.
        if (isLauncher
                || (Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel && isOwnerOrManager)
                || visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
            otherOpView.setVisibility(View.VISIBLE);
            visualRangeView.setVisibility(View.VISIBLE);
            totalTicketView.setVisibility(View.VISIBLE);
            // A null result shows a total of 0; otherwise the server's total count is shown.
            if (result == null)
                totalTicketView.setText(String.format(ResourceUtils.getString(context, R.string.vote_total_x), 0));
            else
                totalTicketView.setText(String.format(ResourceUtils.getString(context, R.string.vote_total_x), result.getTotalCount()));
            // The hint about voter details appears only when the user has saved feedback.
            if (votedFlag) {
                findViewById(R.id.tv_voter_detail_hint).setVisibility(View.VISIBLE);
            }
            updateVoterLists(info);
        } else {
            // Other users see the total only after they have voted themselves. The range and both
            // member lists are forced hidden at the end of this branch, even after
            // updateVoterLists has filled them. The ll_vote_view and ll_unvote_view containers
            // keep whatever updateVoterLists set.
            findViewById(R.id.tv_voter_detail_hint).setVisibility(View.GONE);
            if (result == null) {
                totalTicketView.setVisibility(View.GONE);
                visualRangeView.setVisibility(View.GONE);
            } else {
                if (result.hasMyVotedResult()) {
                    updateVoterLists(info);
                    totalTicketView.setVisibility(View.VISIBLE);
                    totalTicketView.setText(String.format(ResourceUtils.getString(context, R.string.vote_total_x), result.getTotalCount()));
                } else {
                    totalTicketView.setVisibility(View.GONE);
                }
            }
            visualRangeView.setVisibility(View.GONE);
            unvotedMemberView.setVisibility(View.GONE);
            votedMemberView.setVisibility(View.GONE);
        }

        emptyAreaView.setVisibility(View.GONE);
    }


    /**
     * Fills the range label and two horizontal preview rows, one for voters and one for
     * non-voters. Each row ends with a label entry whose nickname holds a count. A null info or
     * null result hides both rows instead.
     */
    private void updateVoterLists(Garderex.MucVoteInfo info) {

        if (info == null) {
            votedMemberView.setVisibility(View.GONE);
            unvotedMemberView.setVisibility(View.GONE);
        } else {
            Garderex.MucVoteResult result = info.getResult();
            if (result == null) {
                votedMemberView.setVisibility(View.GONE);
                unvotedMemberView.setVisibility(View.GONE);
                visualRangeView.setVisibility(View.GONE);
                return;
            }
            emptyAreaView.setVisibility(View.GONE);

            Garderex.VisiblePersonnel visiblePersonnel = info.getVisiblePersonnel();
            if (visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
                visualRangeView.setText(ResourceUtils.getString(VoteInfoActivity.this, R.string.vote_visible_all));
            } else if (visiblePersonnel == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                visualRangeView.setText(ResourceUtils.getString(VoteInfoActivity.this, R.string.vote_visible_manager));
            } else {
                visualRangeView.setText(ResourceUtils.getString(VoteInfoActivity.this, R.string.vote_visible_only_myself));
            }
            List<Garderex.UserMucVoteResult> voteResultList = result.getUserVoteResultListList();
            // Hides the voted row early when there is neither an own result nor any voter entry.
            // The check on votedList below decides the final state.
            if (result.getMyVotedResult() == null && (voteResultList == null || voteResultList.size() == 0))
                votedMemberView.setVisibility(View.GONE);

            ArrayList<GroupUser> votedList = new ArrayList<>();
            ArrayList<String> voters = new ArrayList<>();

            // Each voter is passed to GroupManager together with their group member, which is null
            // for non-members, to build votedList. Their name is also collected into voters for
            // the non-voter lookup and count.
            if (voteResultList != null) {
                for (Garderex.UserMucVoteResult vr : voteResultList) {
                    GroupUser gu = group.getMemberByName(vr.getVoter());
                    GroupManager.getInstance()
                            .handleGroupUserForVoteAndReview(votedList, gu, vr.getVoter(), 5);
                    voters.add(vr.getVoter());
                }
            }

            ArrayList<GroupUser> unvotedList = group.getSomeGroupUser(voters, 5);

            // When any voted entry exists, a blank GroupUser is appended whose nickname is the
            // formatted voter count. Example: 7 voter results format the string with 7.
            // setLayoutFrozen stops layout and scroll updates on the row.
            if (votedList.size() >= 1) {
                GroupUser gu = new GroupUser(new User());
                gu.setmNickname(String.format(ResourceUtils.getString(context, R.string.had_vote_x_x), voteResultList.size()));
                votedList.add(gu);
                GroupUserAdapter adapter = new GroupUserAdapter(VoteInfoActivity.this, votedList);
                votedMemberView.setAdapter(adapter);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                votedMemberView.setLayoutManager(manager);
                votedMemberView.setLayoutFrozen(true);
                votedMemberView.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_vote_view).setVisibility(View.VISIBLE);
            } else {
                votedMemberView.setVisibility(View.GONE);
                findViewById(R.id.ll_vote_view).setVisibility(View.GONE);
            }

            // The non-voter count is the group's real member count minus the number of voters.
            // Example: 20 members and 7 voters give 13. When this row is shown, the ll_unvote_view
            // container's visibility is left unchanged; it is only hidden in the else branch.
            if (unvotedList != null && unvotedList.size() >= 1) {
                GroupUser gu = new GroupUser(new User());
                gu.setmNickname(String.format(ResourceUtils.getString(context, R.string.unvote_x_x), (group.getRealGroupMemberCount() - voters.size())));
                unvotedList.add(gu);
                GroupUserAdapter adapter = new GroupUserAdapter(VoteInfoActivity.this, unvotedList);
                unvotedMemberView.setAdapter(adapter);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                unvotedMemberView.setLayoutManager(manager);
                unvotedMemberView.setLayoutFrozen(true);
                unvotedMemberView.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_unvote_view).setVisibility(View.GONE);
                unvotedMemberView.setVisibility(View.GONE);
            }
        }

    }


    private void onModifyFeedbackClick(Garderex.UserMucVoteResult result, View view) {
        modifyFeedback(result);
    }

    /**
     * Sends the user's previous option indexes again with the new trimmed feedback, so only the
     * feedback changes. Unchanged text shows a toast and sends nothing; oldFeedback stays null
     * without a result, so the comparison is then false. Text longer than 300 characters is
     * refused with its length, for example 301.
     */
    private void modifyFeedback(Garderex.UserMucVoteResult result) {
        String feedback = feedbackEdit.getText().toString().trim();
        String oldFeedback = null;
        Garderex.MucVoteResult r = voteInfo.getResult();
        if(r!=null){
            Garderex.UserMucVoteResult myVotedResult = r.getMyVotedResult();
            if(myVotedResult!=null){
                oldFeedback = myVotedResult.getFeedback();
            }
        }
        if(feedback.equals(oldFeedback)) {
            getIBaseActivity().showToast(R.string.feedback_not_changed);
            return;
        }
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(ResourceUtils.getString(context, R.string.modifying_feedback));
        GroupManager.getInstance().doVote(group.getSimpleName(), voteId, result.getOptionIndexList(), feedback).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null)
                            e.printStackTrace();
                        if (e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException) e);
                        Log.w("VoteInfoActivity", "vote excp");
                    }

                    @Override
                    public void onNext(Garderex.MucVoteResponse rsp) {
                        getIBaseActivity().dismissPGDialog();
                        Garderex.OpBaseResult opResult = rsp.getResult();
                        // A non-zero return code shows the server's description and keeps the
                        // screen as it is, without refreshing.
                        if (opResult.getReturnCode() != 0) {
                            getIBaseActivity().showToast(opResult.getDescription());
                            return;
                        }
                        feedbackEdit.clearFocus();
                        getIBaseActivity().showToast(R.string.modify_success);
                        getIBaseActivity().closeInput();
                        // A quiet re-query rebinds the saved feedback from the server without
                        // showing the query dialog.
                        queryVoteInfo(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Submits the options currently selected in optionAdapter with the trimmed feedback. The same
     * 300-character limit applies: feedback of 301 characters shows a toast with 301 and nothing
     * is sent.
     */
    private void submitVote() {
        String feedback = feedbackEdit.getText().toString().trim();
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(ResourceUtils.getString(context, R.string.do_voting));
        GroupManager.getInstance().doVote(group.getSimpleName(), voteId, optionAdapter.getSelectedOptionsIndex(), feedback).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null)
                            e.printStackTrace();
                        if (e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException) e);
                        feedbackEdit.clearFocus();
                        Log.w("VoteInfoActivity", "vote excp");
                    }

                    @Override
                    public void onNext(Garderex.MucVoteResponse rsp) {
                        getIBaseActivity().dismissPGDialog();
                        Garderex.OpBaseResult result = rsp.getResult();
                        // Return code 0 shows success. Any other code shows the server's
                        // description; for 20303 the activity also finishes without refreshing.
                        if (result.getReturnCode() == 0) {
                            getIBaseActivity().showToast(R.string.vote_success);
                        } else {
                            getIBaseActivity().showToast(result.getDescription());
                            if(result.getReturnCode()==20303){
                                finish();
                                getIBaseActivity().closeInput();
                                return;
                            }
                        }
                        // Both success and any non-finishing error re-query quietly, so the screen
                        // reflects the server's view of the vote.
                        feedbackEdit.clearFocus();
                        queryVoteInfo(false);
                        getIBaseActivity().closeInput();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void onVoteClick(View view) {
        submitVote();
    }

    private void onMoreClick(View v) {
        popupWindow();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void showQueryDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.querying_pls_wait));
    }

    /**
     * Passes the group, the loaded vote and this activity to the shared transmit helper. Callers
     * check that voteInfo is non-null and that file sending is supported first.
     */
    private void transmitFeedback() {
        GardeRexUtils.transmitVoteFeedback(group,voteInfo,this);
    }

    /**
     * Asks the server to close the vote and, on a response, re-queries so the status and controls
     * are rebound from the server. Errors only dismiss the dialog, and IQExceptions go to the
     * shared handler; other errors are dropped silently.
     */
    private void closeVote() {
        showProgressDialog(ResourceUtils.getString(context, R.string.closing_vote_pls_wait));
        GroupManager.getInstance().closeMucVote(group.getSimpleName(), voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteCloseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException) e);

                    }

                    @Override
                    public void onNext(Garderex.MucVoteCloseResponse resp) {
                        getIBaseActivity().dismissPGDialog();
                        queryVoteInfo(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showProgressDialog(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    /**
     * After any response, the local copy of the vote is removed and the activity finishes; the
     * response content is not inspected. Errors dismiss the dialog and leave the screen open.
     */
    private void deleteVote() {
        showProgressDialog(ResourceUtils.getString(context, R.string.vote_deleting));
        GroupManager.getInstance().deleteMucVote(group.getSimpleName(), voteId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteDeleteResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException)
                            GardeRexUtils.handleIQException((IQException) e);

                    }

                    @Override
                    public void onNext(Garderex.MucVoteDeleteResponse resp) {
                        getIBaseActivity().dismissPGDialog();
                        GroupManager.getInstance().removeLocalVoteInfo(voteId);
                        finish();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * A disabled vote button gets black text on the gray pressed background. enableVoteFeedbackBtn
     * reverses both.
     */
    public void disableVoteFeedbackBtn(){
        voteButton.setEnabled(false);
        GardeRexUtils.setTextColor(voteButton,R.color.ak_theme_black);
        voteButton.setBackgroundResource(R.drawable.button_gray_pressed);
    }

    /**
     * Shows the hint text that matches the vote's visibility setting. Any value other than ALL or
     * MUCOWNER_AND_ADMINISTRATOR gets the originator-only text. Nothing happens before a vote is
     * loaded.
     */
    public void displayFeedbackVisibleRangeHint(){
        if(voteInfo!=null){
            Garderex.VisiblePersonnel range = voteInfo.getVisiblePersonnel();
            feedbackRangeHintView.setVisibility(View.VISIBLE);
            if(range == Garderex.VisiblePersonnel.ALL){
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_all));
            }else if(range == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR){
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_manager));
            }else{
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_only_launcher));
            }
        }
    }
    public void enableVoteFeedbackBtn(){
        voteButton.setEnabled(true);
        GardeRexUtils.setTextColor(voteButton,R.color.white);
        voteButton.setBackgroundResource(R.drawable.btn_positive_selector);
    }
    public void hideFeedbackVisibleRangeHint(){
        feedbackRangeHintView.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView recyclerView() {
        return attachRecyclerView;
    }

    /**
     * Opens VoteDetailActivity for the full non-voter list. It passes the same "vote_id" and
     * "aim_group" extra keys this activity reads, with the group's simple name. It does nothing
     * before a vote is loaded.
     */
    public void unVoteViewClick(View v)
    {
        if(voteInfo!=null){
            Intent i = new Intent(this,VoteDetailActivity.class);
            i.putExtra("purpose","view_all_unvoter");
            i.putExtra("vote_id",voteInfo.getMucVoteId());
            i.putExtra("aim_group",group.getSimpleName());
            startActivity(i);
        }
    }

    /**
     * Same as unVoteViewClick, but with the purpose "view_all_voter" for the full voter list.
     */
    public void voteViewClick(View v){
        if(voteInfo!=null){
            Intent intent = new Intent(this, VoteDetailActivity.class);
            intent.putExtra("purpose","view_all_voter");
            intent.putExtra("vote_id",voteInfo.getMucVoteId());
            intent.putExtra("aim_group",group.getSimpleName());
            startActivity(intent);
        }
    }


}
