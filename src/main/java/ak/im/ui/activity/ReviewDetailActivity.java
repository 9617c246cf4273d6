/*
 * Builds a member list for one review, fetched from GroupManager by the "review_id" extra, in the
 * group named by "aim_group". It walks the review's per-user results once, making a GroupUser for
 * each reviewer, recording each reviewer's name and collecting those who left feedback. The
 * reviewers view shows these users with their feedback items. The other view passes the collected
 * names to the group's getSomeGroupUser with no limit and shows no feedback. A missing group or
 * review closes the screen.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GroupManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;

import im.ui.view.GroupMemberAdapter;

/**
 * All members who took part in a group review ("purpose" view_all_viewer), with their feedback,
 * or all who have not ("view_all_unviewer"). The review is the one last loaded with "review_id".
 */
public class ReviewDetailActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_groups_member_detail);
        Intent intent = getIntent();
        boolean reviewers = "view_all_viewer".equals(intent.getStringExtra("purpose"));
        TextView back = findViewById(app.im.R.id.tv_title_back);
        back.setText(reviewers ? app.im.R.string.groups_reviewers_title : app.im.R.string.groups_unreviewers_title);
        back.setOnClickListener(v -> finish());
        Group group = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));
        // -1 is the default when the extra is absent; any null review this returns ends the screen
        // below.
        Garderex.MucReviewInfo review = GroupManager.getInstance().getReview(intent.getLongExtra("review_id", -1));
        if (group == null || review == null) {
            finish();
            return;
        }
        ArrayList<GroupUser> users = new ArrayList<>();
        ArrayList<GroupMemberAdapter.FeedbackItem> feedbacks = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Garderex.UserMucReviewResult r : review.getResult().getUserReviewResultListList()) {
            names.add(r.getReviewer());
            // GroupManager builds each row's GroupUser from two inputs: the group member looked up
            // by the reviewer's name, and the raw name.
            GroupUser gu = GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(group.getMemberByName(r.getReviewer()), r.getReviewer(), this);
            users.add(gu);
            // Only non-empty feedback makes an item. Its key is the reviewer's name and its title
            // is the display name of the GroupUser just built.
            if (!TextUtils.isEmpty(r.getFeedback())) {
                GroupMemberAdapter.FeedbackItem item = new GroupMemberAdapter.FeedbackItem();
                item.key = r.getReviewer();
                item.title = gu.getDisplayName();
                item.content = r.getFeedback();
                feedbacks.add(item);
            }
        }
        // Integer.MAX_VALUE removes the count limit. The unreviewers adapter gets the names of
        // those who reviewed and no feedback list.
        GroupMemberAdapter adapter = reviewers ? new GroupMemberAdapter(this, users, feedbacks)
                : new GroupMemberAdapter(this, group.getSomeGroupUser(names, Integer.MAX_VALUE), null);
        RecyclerView list = findViewById(app.im.R.id.rv_groups_members);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
