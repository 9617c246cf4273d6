/*
 * A RecyclerView adapter that shows group members first and feedback entries after them in one
 * list. Positions below users.size() are member rows (view type 1). The rest are feedback rows
 * (view type 2) read from feedbacks at position minus users.size(). Each member row stores its
 * GroupUser as the root view's tag, and the shared clickListener reads that tag. The first
 * feedback row shows a 48dp hint area; later feedback rows shrink it to zero height.
 */
package im.ui.view;

import ak.im.module.GroupUser;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.GlideImageManager;
import app.im.R;
import ak.im.utils.DensityUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import display.DisplayNameUtil;

public class GroupMemberAdapter extends RecyclerView.Adapter {

	/**
	 * One feedback line; a row shows only title and content, as "title : content".
	 */
	public static class FeedbackItem {
		public String key;
		public String title;
		public String content;
	}

	private List users;
	private List feedbacks;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;

	/**
	 * The lists are stored by reference, so changes made to them later appear only after the
	 * adapter is notified.
	 */
	public GroupMemberAdapter(Context context, ArrayList<GroupUser> users, ArrayList<FeedbackItem> feedbacks) {
		this.users = users;
		this.feedbacks = feedbacks;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The members of a group (wholeGroup) or its special-attention members, without feedback; a
	 * tap opens the member's profile, unless the group hides members' information from members.
	 */
	public GroupMemberAdapter(Context context, ArrayList<GroupUser> members, ak.im.module.Group group, boolean wholeGroup) {
		this(context, members, null);
		// Taps are ignored when the tag is not a GroupUser with a user. When the group forbids
		// checking member info, taps are also ignored unless the current username is the owner or
		// a manager. Otherwise the tap starts UserInfoActivity with the member's JID, group_mode 1
		// and the group's simple name.
		clickListener = v -> {
			Object tag = v.getTag();
			if (!(tag instanceof GroupUser) || ((GroupUser) tag).getUser() == null) return;
			String me = ak.im.sdk.manager.AppConfigManager.getInstance().getUsername();
			if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(me)) return;
			android.content.Intent intent = new android.content.Intent(context, ak.im.ui.activity.UserInfoActivity.class);
			intent.putExtra("aim_user", ((GroupUser) tag).getUser().getJID());
			intent.putExtra("group_mode", 1);
			intent.putExtra("group_name_key", group.getSimpleName());
			context.startActivity(intent);
		};
	}

	@Override
	public int getItemCount() {
		// A null users list gives zero rows even when feedbacks exist, and a null feedbacks list
		// adds nothing; for example, 5 users and 3 feedbacks give 8 rows.
		if (users != null) {
			int count = users.size();
			if (feedbacks != null) {
				count += feedbacks.size();
			}
			return count;
		}
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 5 users, positions 0 to 4 are type 1 and positions 5 and up are type 2.
		return position < users.size() ? 1 : 2;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == 1) {
			UserViewHolder userHolder = (UserViewHolder) holder;
			GroupUser groupUser = (GroupUser) users.get(position);
			userHolder.nickView.setText(DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(groupUser));
			userHolder.orgView.setText(OrgDepartmentManger.getGroupUserSimpleOrgName(groupUser));
			// Members no longer in the group get the default avatar resource instead of their
			// loaded avatar.
			if (!groupUser.isInGroup()) {
				GlideImageManager.getInstance().displayResourceImage(userHolder.avatarView, R.drawable.ic_user_avatar);
			} else {
				GlideImageManager.getInstance().displayUserAvatar(groupUser.getName(), userHolder.avatarView);
			}
			// The tag and the listener are set on every bind, because holders are recycled and a
			// stale tag would open the wrong member.
			userHolder.rootView.setTag(groupUser);
			userHolder.rootView.setOnClickListener(clickListener);
		} else {
			FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
			// Only the first feedback row, at position users.size(), gets the 48dp hint. Both
			// branches set the height, because a recycled holder keeps its previous height.
			if (position == users.size()) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) feedbackViewHolder.hintView.getLayoutParams();
				layoutParams.height = DensityUtil.dip2px(48.0F);
				feedbackViewHolder.hintView.setLayoutParams(layoutParams);
			} else {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) feedbackViewHolder.hintView.getLayoutParams();
				layoutParams.height = 0;
				feedbackViewHolder.hintView.setLayoutParams(layoutParams);
			}
			// Example: with 5 users, position 6 reads feedbacks.get(1).
			FeedbackItem feedbackItem = (FeedbackItem) feedbacks.get(position - users.size());
			feedbackViewHolder.feedbackView.setText(feedbackItem.title + " : " + feedbackItem.content);

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			// Inflating with a null parent means the item root's own layout params are not
			// applied.
			return new UserViewHolder(inflater.inflate(R.layout.simple_user_item, null));
		} else {
			return new FeedbackViewHolder(inflater.inflate(R.layout.vote_op_detail_feedback_item, null));
		}
	}

	public static class UserViewHolder extends RecyclerView.ViewHolder {
		TextView nickView;
		TextView orgView;
		ImageView avatarView;
		View rootView;

		public UserViewHolder(View itemView) {
			super(itemView);
			nickView = (TextView) itemView.findViewById(R.id.tv_nick);
			orgView = (TextView) itemView.findViewById(R.id.tv_org);
			avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
			rootView = itemView;
		}
	}

	public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
		ExpandableTextView feedbackView;
		View hintView;
		View rootView;

		public FeedbackViewHolder(View itemView) {
			super(itemView);
			feedbackView = (ExpandableTextView) itemView.findViewById(R.id.tv_feedback);
			hintView = itemView.findViewById(R.id.tv_hint);
			rootView = itemView;
		}
	}

	/**
	 * Replaces any listener set by the member constructor; onBindViewHolder reads the field, so
	 * only rows bound afterwards use the new listener.
	 */
	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

}
