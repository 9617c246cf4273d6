/*
 * Shows one voter's ballot in a group vote: the voter's avatar, display name, optional feedback
 * and a list of the vote's options, under a title bar colored by whether the group is a security
 * group. onCreate inflates the layout and runs init. init reads vote_id, aim_user and aim_group
 * from the launching intent, then gets the group and the vote info from GroupManager and finds the
 * aimed user's result. A missing group, a missing result or any exception during setup finishes
 * the activity. The title is recolored on each resume, and on refresh-title broadcasts through a
 * receiver registered in onStart and unregistered in onStop.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import app.im.R;
import im.ui.view.VoterListAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import app.im.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import java.util.List;

public class VoterActivity extends SwipeBackActivity {
    private TextView titleBackView;
    private RecyclerView recyclerView;
    /**
     * Stays -1 when the intent carries no vote_id extra, since that is also the getLongExtra
     * default.
     */
    private long voteId = -1;
    private String aimUser;
    private Garderex.MucVoteInfo mucVoteInfo;
    private Group group;
    private ImageView voterAvatarView;
    private TextView feedbackView;
    private TextView nickView;
    private View headView;

    private void onBackClick(View v) {
        finish();
    }

    private void initVoterList() {
        // Needs mucVoteInfo, aimUser and group already set by init; check-voter mode is switched
        // on before the adapter is attached.
        VoterListAdapter voterListAdapter = new VoterListAdapter(this, mucVoteInfo, mucVoteInfo.getMaxUserOptionCount(), aimUser, group);
        voterListAdapter.setCheckVoter(true);
        recyclerView.setAdapter(voterListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Recolors the title whenever a refresh-title broadcast arrives while the receiver is
     * registered.
     */
    private BroadcastReceiver voteUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };

    private void refreshTitleColor() {
        // A security group gets the sec colour and selector, and any other or null group gets the
        // unsec pair; headView and titleBackView must already be bound.
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void init() {
        Intent intent = getIntent();
        titleBackView = findViewById(R.id.tv_title_back);
        voterAvatarView = findViewById(R.id.iv_voter);
        feedbackView = findViewById(R.id.tv_vote_feedback);
        nickView = findViewById(R.id.tv_vote_nick);
        recyclerView = findViewById(R.id.rv_vote_info);
        headView = findViewById(R.id.main_head);
        titleBackView.setOnClickListener(this::onBackClick);
        voteId = intent.getLongExtra("vote_id", -1);
        aimUser = intent.getStringExtra("aim_user");
        // Without a matching group there is nothing to show, so the screen closes before any vote
        // lookup.
        group = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));
        if (group == null) {
            Log.w("VoterActivity", "group is null finish activity.");
            finish();
            return;
        }
        mucVoteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        Garderex.UserMucVoteResult voterResult = null;
        // For the logged-in account the result comes from getMyVotedResult; otherwise the per-user
        // list is scanned and the first entry whose voter equals aimUser wins.
        if (AppConfigManager.getInstance().getUsername().equals(aimUser))
            voterResult = mucVoteInfo.getResult().getMyVotedResult();
        else {
            List<Garderex.UserMucVoteResult> userMucVoteResultList = mucVoteInfo.getResult().getUserVoteResultListList();
            if (userMucVoteResultList != null)
                for (Garderex.UserMucVoteResult result : userMucVoteResultList) {
                    if (aimUser.equals(result.getVoter())) {
                        voterResult = result;
                        break;
                    }
                }
        }
        // No result for this user means there is no ballot to display.
        if (voterResult == null) {
            finish();
            return;
        }
        // An empty feedback leaves the view's layout text in place.
        if (!TextUtils.isEmpty(voterResult.getFeedback())){
            feedbackView.setText(voterResult.getFeedback());
        }
        GroupUser groupUser = group.getMemberByName(aimUser);
        // The group's member entry is passed, with the name and this activity, through
        // GroupManager's review-details handler, and its result supplies the nickname.
        groupUser = GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(groupUser,aimUser,this);
        nickView.setText(groupUser.getDisplayName());
        GlideImageManager.getInstance(). displayUserAvatar(aimUser, voterAvatarView);
        initVoterList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature must be requested before content is set, so it precedes
            // super.onCreate and setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_voter_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitleColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here, paired with unregisterReceiver in onStop, means broadcasts are
        // handled only while the activity is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        GardeRexUtils.registerNewReceiver(VoterActivity.this, voteUpdateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(voteUpdateReceiver);
        super.onStop();
    }
}
