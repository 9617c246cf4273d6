/*
 * Shows pages of approval workflow entries in a RecyclerView, followed by one footer row that
 * shows the loading state. items holds the entries and then a footer object. getItemViewType
 * treats the last position as the footer (type 2) and every other position as an entry (type 1),
 * so any method that changes the entries has to keep the footer last. Each entry row builds a
 * nested ApprovalDataAdapter over that entry's data map. Taps inside the nested list are forwarded
 * to the row's root, whose click listener gets the entry from the root's tag. refreshData replaces
 * the contents, addData appends a page, and notifyLoadStatusChanged redraws only the footer.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

public class ApprovalListAdapter extends RecyclerView.Adapter {
    /**
     * Entries plus the trailing footer. After the first refreshData or addData this may be the
     * caller's own list, so the footer is appended into that list.
     */
    private List<ApprovalListBean.WorkflowlistBean> items;
    private View.OnClickListener clickListener;
    private LayoutInflater inflater;
    /**
     * One footer instance is created lazily and reused by every addFooter call.
     */
    private ApprovalListBean.WorkflowlistBean footerItem;
    private Context context;
    /**
     * -1 shows a blank footer, 1 shows the loading text and 2 shows the load-complete text. Any
     * other value leaves the footer's previous text in place.
     */
    private int loadStatus = -1;
    private String listType;

    public ApprovalListAdapter(Context context, String listType, List<ApprovalListBean.WorkflowlistBean> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listType = listType;
        refreshData(items);
    }

    private void addFooter() {

        if (footerItem == null)
            footerItem = new ApprovalListBean.WorkflowlistBean<>();

        // An empty list gets no footer, so getItemCount returns 0 and no rows are shown at all.
        if (items.size() == 0) {
            Log.w("ApprovalListAdapter", "empty do not add footer");
            return;
        }
        ApprovalListBean.WorkflowlistBean last = items.get(items.size() - 1);
        if (last == null) {
            Log.w("ApprovalListAdapter", "had bottom do not add repeat");
            return;
        }
        items.add(footerItem);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always bound as the footer, whatever element sits there. For
        // example, with one entry plus the footer, the count is 2, position 1 is the footer and
        // position 0 is the entry.
        if (position == getItemCount() - 1) {
            return 2;
        }
        return 1;
    }

    public void notifyLoadStatusChanged(int loadStatus) {
        this.loadStatus = loadStatus;
        // Only the last row, the footer, is rebound. Its text comes from the new loadStatus in
        // onBindViewHolder.
        notifyItemChanged(getItemCount() - 1);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        if (1 == itemViewType) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            ApprovalListBean.WorkflowlistBean data = items.get(position);
            GlideImageManager.getInstance().displayUserAvatar(data.getAuthor(), viewHolder.avatarView);

            BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(data.getWorkflowdefineid());
            String workflowName = workflow != null ? workflow.getName() : "";
            User author = UserManager.getInstance().getUserInfoByName(data.getAuthor(), false, false);
            String authorName = author != null ? author.getNickName() : "";
            // The title template is filled with the author's nickname and the workflow name, and
            // each becomes "" when it cannot be looked up.
            String title = String.format(ResourceUtils.getString(context, R.string.workflow_list_title), authorName, workflowName);
            viewHolder.titleView.setText(title);
            viewHolder.timeView.setText(DateUtils.getDisplayTime(context, data.getUpdateTime()));
            bindStatus(data.getStatus(), viewHolder.statusView);
            // A fresh layout manager and nested adapter are created on every bind, because each
            // entry has its own data map and workflow definition.
            viewHolder.detailsList.setLayoutManager(new LinearLayoutManager(context));
            String workflowDefineID = items.get(position).getWorkflowdefineid();
            LinkedTreeMap DataMap = (LinkedTreeMap) items.get(position).getData();
            ApprovalDataAdapter adapter = new ApprovalDataAdapter(context, DataMap, workflowDefineID);
            viewHolder.detailsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Taps inside the nested list call performClick on the row root. The whole row
            // therefore triggers the same clickListener, which can read the entry from the root's
            // tag.
            adapter.setClickListener(v -> triggerRootClick(viewHolder, v));
            viewHolder.rootView.setTag(data);
            viewHolder.rootView.setOnClickListener(clickListener);
        } else {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // A recycled footer keeps its old text when loadStatus is none of -1, 1 or 2.
            if (loadStatus == -1) {
                viewHolder.footerText.setText("");
            } else if (1 == loadStatus) {
                viewHolder.footerText.setText(ResourceUtils.getString(context, R.string.loading));
            } else if (2 == loadStatus) {
                viewHolder.footerText.setText(ResourceUtils.getString(context, R.string.load_complete));
            }
        }
    }

    private static void triggerRootClick(ItemViewHolder viewHolder, View v) {
        viewHolder.rootView.performClick();
    }

    /**
     * Known statuses get their own color and localized text. Any other string is shown as is and
     * keeps whatever text color the recycled view had. A null status throws NullPointerException
     * in the switch. For "processing", the text depends on listType: when listType is also
     * "processing" the row reads as waiting for my approval, and otherwise as waiting for
     * approval.
     */
    private void bindStatus(String status, TextView statusView) {
        String text = status;
        Context statusViewContext = statusView.getContext();
        switch (status) {
            case "accepted":
                statusView.setTextColor(ContextCompat.getColor(statusViewContext, R.color.green_68));
                text = ResourceUtils.getString(statusView.getContext(), R.string.workflow_list_accepted);
                break;
            case "rejected":
                statusView.setTextColor(ContextCompat.getColor(context, R.color.red_f4));
                text = ResourceUtils.getString(statusView.getContext(), R.string.workflow_list_reject);
                break;
            case "processing":
                statusView.setTextColor(ContextCompat.getColor(statusViewContext, R.color.yellow_64));
                if ("processing".equals(this.listType))
                    text = ResourceUtils.getString(statusViewContext, R.string.workflow_list_wait_my_approval);
                else
                    text = ResourceUtils.getString(statusViewContext, R.string.workflow_list_wait_for_approval);
                break;
            case "canceled":
                statusView.setTextColor(ContextCompat.getColor(context, R.color.gray_99));
                text = ResourceUtils.getString(statusView.getContext(), R.string.workflow_list_withdraw);
                break;
        }
        statusView.setText(text);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (1 == viewType) {
            View itemView = inflater.inflate(R.layout.item_oa_approval, parent, false);
            return new ItemViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.recycler_view_footer, null);
            return new FooterViewHolder(itemView);
        }
    }

    /**
     * Appends a page. The current list must end with the footer: the footer is removed, the new
     * entries are added, and a footer is added back. Example: with 10 entries plus the footer (11
     * rows) and 5 new entries, index 10 is removed, row 9 is rebound, and rows 10 to 15 (the
     * entries and the footer) are inserted. An empty list makes remove(-1) throw.
     */
    public void addData(List<ApprovalListBean.WorkflowlistBean> items) {
        if (items == null) {
            Log.w("ApprovalListAdapter", "ApprovalList is null cancel update");
            return;
        }
        // The first page is adopted as it is, like the first call to refreshData.
        if (this.items == null) {
            this.items = items;
            addFooter();
            notifyDataSetChanged();
        } else {
            int itemCount = getItemCount();
            int oldLastPosition = itemCount - 1;
            // The footer is removed before the new entries are added, so they follow the old last
            // entry and the footer can be added back at the end.
            this.items.remove(oldLastPosition);
            this.items.addAll(items);
            notifyItemRemoved(oldLastPosition);
            notifyItemChanged(itemCount - 2);
            addFooter();
            notifyItemRangeInserted(oldLastPosition, this.items.size() - oldLastPosition);

        }
    }

    /**
     * The first call adopts the caller's list and appends the footer into it; later calls copy the
     * entries into the held list, unless they pass that same list, which is kept. Either way, the
     * footer is appended and everything is redrawn.
     */
    public void refreshData(List<ApprovalListBean.WorkflowlistBean> items) {
        if (items == null) {
            Log.w("ApprovalListAdapter", "ApprovalList is null cancel update");
            return;
        }
        if (this.items == null || this.items == items) {
            this.items = items;
        } else {
            // When the held list is the caller's list from the first call, clearing it also
            // empties that caller's list.
            this.items.clear();
            this.items.addAll(items);
        }
        addFooter();
        notifyDataSetChanged();
    }

    /**
     * Each removal is notified at the index it had at that moment, which matches how RecyclerView
     * replays removals one after another.
     */
    public void deleteItemById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getWorkflowid(), id)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * The listener is attached to each entry row when it is bound, so a listener set later reaches
     * only rows bound after that.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, timeView, statusView;
        CircleImageView avatarView;
        RecyclerView detailsList;
        View rootView;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = (CircleImageView) itemView.findViewById(R.id.img_apply_avatar);
            titleView = (TextView) itemView.findViewById(R.id.tv_operate);
            timeView = (TextView) itemView.findViewById(R.id.tv_apply_time);
            detailsList = (RecyclerView) itemView.findViewById(R.id.rvApprovalDetails);
            statusView = (TextView) itemView.findViewById(R.id.tv_approval_status);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            footerText = (TextView) itemView.findViewById(R.id.tv_footer);
        }
    }
}
