/*
 * Reads the purpose, vote id and group name, looks up the group and the loaded vote result, and
 * closes if either is missing. Each entry in the result becomes a GroupUser through GroupManager.
 * An entry with feedback also becomes a feedback item keyed by the voter. In voter mode the
 * adapter gets both lists, and tapping a row opens VoterActivity for that member. Otherwise the
 * voter names are passed to the group's getSomeGroupUser, and that list is shown without feedback.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GroupManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;

import im.ui.view.GroupMemberAdapter;

/**
 * All members who voted in a group vote ("purpose" view_all_voter), with their feedback, or all
 * who have not ("view_all_unvoter"). The vote is the one last loaded with "vote_id"; tapping a
 * voter opens how they voted.
 */
public class VoteDetailActivity extends SwipeBackActivity {
    /**
     * -1 when the extra is missing; the vote lookup with that id then decides whether the screen
     * stays open.
     */
    private long voteId;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_groups_member_detail);
        Intent intent = getIntent();
        boolean voters = "view_all_voter".equals(intent.getStringExtra("purpose"));
        voteId = intent.getLongExtra("vote_id", -1);
        groupName = intent.getStringExtra("aim_group");
        TextView back = findViewById(app.im.R.id.tv_title_back);
        back.setText(voters ? app.im.R.string.groups_voters_title : app.im.R.string.groups_unvoters_title);
        back.setOnClickListener(v -> finish());
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
        Garderex.MucVoteInfo vote = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        // Finishing before the loop keeps group.getMemberByName from running on null.
        if (group == null || vote == null) {
            finish();
            return;
        }
        ArrayList<GroupUser> users = new ArrayList<>();
        ArrayList<GroupMemberAdapter.FeedbackItem> feedbacks = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Garderex.UserMucVoteResult r : vote.getResult().getUserVoteResultListList()) {
            names.add(r.getVoter());
            // GroupManager builds each row's GroupUser from the member found by name, plus the raw
            // voter name.
            GroupUser gu = GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(group.getMemberByName(r.getVoter()), r.getVoter(), this);
            users.add(gu);
            // A voter without feedback still gets a member row but no feedback item.
            if (!TextUtils.isEmpty(r.getFeedback())) {
                GroupMemberAdapter.FeedbackItem item = new GroupMemberAdapter.FeedbackItem();
                item.key = r.getVoter();
                // The feedback title is the same display name the member row shows.
                item.title = gu.getDisplayName();
                item.content = r.getFeedback();
                feedbacks.add(item);
            }
        }
        GroupMemberAdapter adapter;
        if (voters) {
            adapter = new GroupMemberAdapter(this, users, feedbacks);
            adapter.setClickListener(this::onVoterClick);
        } else {
            adapter = new GroupMemberAdapter(this, group.getSomeGroupUser(names, Integer.MAX_VALUE), null);
        }
        RecyclerView list = findViewById(app.im.R.id.rv_groups_members);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void onVoterClick(View row) {
        Object tag = row.getTag();
        // Rows without a GroupUser tag are ignored.
        if (!(tag instanceof GroupUser)) return;
        Intent intent = new Intent(this, VoterActivity.class);
        // The same vote id and group are passed on so VoterActivity looks up this same vote.
        intent.putExtra("vote_id", voteId);
        intent.putExtra("aim_user", ((GroupUser) tag).getName());
        intent.putExtra("aim_group", groupName);
        startActivity(intent);
    }
}
