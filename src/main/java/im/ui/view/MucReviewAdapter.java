/*
 * Shows a group's votes (MucReviewInfo messages) in a RecyclerView, one row per vote. Each row has
 * the vote's originator, subject and open or closed status, a response count, and a button whose
 * text depends on whether a result has been posted. The adapter copies the list it is given, so
 * removals through deleteOneItem touch only its own copy. Tapping the status button opens
 * ReviewInfoActivity for the vote stored in the button's tag, naming the group held by the
 * adapter.
 */
package im.ui.view;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ReviewInfoActivity;
import ak.im.utils.ResourceUtils;
import app.im.R;
import display.DisplayNameUtil;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MucReviewAdapter extends RecyclerView.Adapter {
    private List reviews = new ArrayList();
    private Context context;
    private Group group;

    public MucReviewAdapter(List<Garderex.MucReviewInfo> reviews, Context context1, Group group1) {
        // addAll copies the entries, so deleteOneItem never changes the caller's list; a null
        // argument throws here.
        this.reviews.addAll(reviews);
        this.context = context1;
        this.group = group1;
    }

    @Override
    public int getItemCount() {
        return reviews == null ? 0 : reviews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Forwards to the typed overload. Holders always come from onCreateViewHolder, so the cast
        // holds.
        onBindViewHolder((ReviewViewHolder) holder, position);
    }

    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        Garderex.MucReviewInfo reviewInfo = (Garderex.MucReviewInfo) reviews.get(position);
        User user;
        boolean isMyReview = false;//是否是我发起的表决
        // The signed-in username decides ownership. The originator's own rows use getUserMe
        // instead of a lookup by name.
        if (AppConfigManager.getInstance().getUsername().equals(reviewInfo.getOriginator())) {
            user = UserManager.getInstance().getUserMe();
            isMyReview = true;
        } else {
            user = UserManager.getInstance().getUserInfoByName(reviewInfo.getOriginator());
        }
        holder.subjectText.setText(reviewInfo.getSubject());
        // Only TaskStatus.Closed shows the closed label on gray; any other status is shown as
        // running on red.
        if (reviewInfo.getStatus() == Garderex.TaskStatus.Closed) {
            holder.runningStatusText.setText(ResourceUtils.getString(context, R.string.lng_vote_review_status_closed));
            holder.runningStatusText.setBackgroundColor(context.getResources().getColor(R.color.gray_d8));
        } else {
            holder.runningStatusText.setText(ResourceUtils.getString(context, R.string.lng_vote_review_status_running));
            holder.runningStatusText.setBackgroundColor(context.getResources().getColor(R.color.red));
        }
        // There are three cases: no result object, a result without the viewer's own response, and
        // a result that includes it. Until the viewer has responded, only the originator sees the
        // total, and a null result shows it as 0. Once the viewer has responded, every viewer sees
        // the total and the button reads had_post_check_result.
        Garderex.MucReviewResult reviewResult = reviewInfo.getResult();
        if (reviewResult == null) {
            holder.checkStatusText.setText(ResourceUtils.getString(context, R.string.review_right_now));
            if (isMyReview) {
                holder.totalText.setText(String.format(ResourceUtils.getString(context, R.string.review_total_x), 0));
                holder.totalText.setVisibility(View.VISIBLE);
            } else {
                holder.totalText.setVisibility(View.GONE);
            }

            holder.checkStatusText.setText(ResourceUtils.getString(context, R.string.review_right_now));
        } else if (!reviewResult.hasMyReviewResult()) {
            if (isMyReview) {
                holder.totalText.setText(String.format(ResourceUtils.getString(context, R.string.review_total_x), reviewResult.getTotalCount()));
                holder.totalText.setVisibility(View.VISIBLE);
            } else {
                holder.totalText.setVisibility(View.GONE);
            }
            holder.checkStatusText.setText(ResourceUtils.getString(context, R.string.review_right_now));
        } else {
            holder.totalText.setText(String.format(ResourceUtils.getString(context, R.string.review_total_x), reviewResult.getTotalCount()));
            holder.totalText.setVisibility(View.VISIBLE);
            holder.checkStatusText.setText(ResourceUtils.getString(context, R.string.had_post_check_result));
        }
        // The row's vote is carried on the button's tag, so the single shared listener can tell
        // which vote was tapped.
        holder.checkStatusText.setTag(reviewInfo);//缓存
        holder.checkStatusText.setOnClickListener(clickListener);
        holder.nicknameText.setText(DisplayNameUtil.getUserDisplayNameWithOrg(user));
        // user must be non-null here, since its name is read for the avatar.
        GlideImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatarImage);
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReviewViewHolder holder = new ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.group_review_item, null));
        return holder;
    }

    /**
     * One listener serves all rows. It acts only for the status button's id and a tag holding a
     * MucReviewInfo. It passes the vote id, the source-list marker and the group's simple name to
     * the activity.
     */
    private View.OnClickListener clickListener = v -> {
        Object object = v.getTag();
        if (v.getId() == R.id.tv_check_review_status) {//表决
            if (object instanceof Garderex.MucReviewInfo) {
                Garderex.MucReviewInfo tmp = (Garderex.MucReviewInfo) object;
                Intent intent = new Intent(context, ReviewInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("review_id", tmp.getMucReviewId());
                intent.putExtra("come_from", "come_from_review_list");
                intent.putExtra("aim_group", group.getSimpleName());
                context.startActivity(intent);
            }
        }
    };

    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImage;
        private TextView nicknameText, runningStatusText, subjectText, totalText, checkStatusText;

        public ReviewViewHolder(View v) {
            super(v);
            avatarImage = (ImageView) v.findViewById(R.id.iv_avatar);
            nicknameText = (TextView) v.findViewById(R.id.tv_nickname);
            runningStatusText = (TextView) v.findViewById(R.id.tv_review_running_status);
            subjectText = (TextView) v.findViewById(R.id.tv_review_subject);
            totalText = (TextView) v.findViewById(R.id.tv_review_total);
            checkStatusText = (TextView) v.findViewById(R.id.tv_check_review_status);
        }
    }

    /**
     * Scans the whole list and removes every vote with the given id. The index is taken before
     * iterator.remove, so notifyItemRemoved gets the position the row had at that moment. A later
     * match is then found at its shifted position.
     */
    public void deleteOneItem(long reviewID) {//删除指定的表决
        for (Iterator<Garderex.MucReviewInfo> iterator = reviews.iterator(); iterator.hasNext(); ) {
            Garderex.MucReviewInfo task = iterator.next();
            if (reviewID == task.getMucReviewId()) {
                int index = reviews.indexOf(task);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }
    }
}
