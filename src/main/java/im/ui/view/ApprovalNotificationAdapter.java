/*
 * Keeps its own copy of the approval notice messages and shows them as rows, with a footer after
 * them whenever there is at least one. It grows by pages through addData, and shrinks when a
 * notice is removed by workflow id or by sequence number. At bind time each row takes its title
 * from the workflow and author lookups. Its agree and reject buttons are shown only for notices
 * still being processed. Listeners are read when a row is bound, so they should be set before the
 * list shows.
 */
package im.ui.view;

import ak.im.module.ChatMessage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The approval notices, newest first, followed by one footer row while there are notices. Each
 * notice row shows its sender and time; a tap or long press on it goes to the listeners with the
 * row tagged with its message.
 */
public class ApprovalNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private final Context context;
    private final List<ChatMessage> messages = new ArrayList<>();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener agreeClickListener;
    private View.OnClickListener rejectClickListener;

    public ApprovalNotificationAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        if (messages != null) {
            this.messages.addAll(messages);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setContentOnLongClickListener(View.OnLongClickListener listener) {
        this.contentLongClickListener = listener;
    }

    /** Hears the agree button of a pending notice; the button is tagged with the notice's info. */
    public void setOnAgreeClickListener(View.OnClickListener listener) {
        this.agreeClickListener = listener;
    }

    /** Hears the reject button of a pending notice; the button is tagged with the notice's info. */
    public void setOnRejectCLickListener(View.OnClickListener listener) {
        this.rejectClickListener = listener;
    }

    /** Removes the notices of the workflow. */
    public void deleteItemById(String workflowId) {
        if (workflowId == null) return;
        // Walking from the end means a removal does not shift the entries still to be checked.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage m = messages.get(i);
            // Notices without approval info never match. Every notice of the workflow is removed,
            // not just the first.
            if (m.getApprovalNoticeInfo() != null && workflowId.equals(m.getApprovalNoticeInfo().getWorkflowid())) {
                messages.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /** Removes the notice of the sequence number. */
    public void deleteItemBySeqNO(long seqNo) {
        // Removes every message with that number, not only the first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getmSeqNO() == seqNo) {
                messages.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /** Appends the next page. */
    public void addData(List<ChatMessage> more) {
        if (more == null || more.isEmpty()) {
            return;
        }
        int start = messages.size();
        messages.addAll(more);
        // When the list was empty, the footer row appears too, so the whole list is redrawn.
        // Otherwise the new rows go in at the old footer position: with 3 notices, a page of 2
        // fills positions 3 and 4 and pushes the footer to 5.
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, more.size());
        }
    }

    @Override
    public int getItemCount() {
        // With no notices there is no footer either. With 3 notices there are 4 rows, and the
        // footer is at position 3.
        return messages.isEmpty() ? 0 : messages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == messages.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(inflater.inflate(app.im.R.layout.views_list_footer, parent, false));
        }
        return new ItemHolder(inflater.inflate(app.im.R.layout.views_approval_notice_item, parent, false));
    }

    /** The approval's author and workflow, as "Bob's Leave". */
    private String title(ak.im.module.IMMessage.ApprovalNoticeInfo<Object> info) {
        // When the workflow cannot be found, its name is left empty. When the author cannot be
        // found, the raw author name is used.
        ak.im.module.BaseWorkflow workflow = ak.im.sdk.manager.WorkflowManager.Companion.getInstance().getBaseWorkflowById(info.getWorkflowdefineid());
        ak.im.module.User author = ak.im.sdk.manager.UserManager.getInstance().getUserInfoByName(info.getAuthor(), false, false);
        return context.getString(app.im.R.string.workflow_list_title, author != null ? author.getNickName() : info.getAuthor(),
                workflow != null ? workflow.getName() : "");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).text.setText(app.im.R.string.views_load_complete);
            return;
        }
        ItemHolder h = (ItemHolder) holder;
        ChatMessage message = messages.get(position);
        ak.im.module.IMMessage.ApprovalNoticeInfo<Object> info = message.getApprovalNoticeInfo();
        // Messages without approval info fall back to the sender's address.
        h.sender.setText(info == null ? message.getFrom() : title(info)); // as the approval lists name it
        h.time.setText(formatTime(message.getTimestamp()));
        h.itemView.setTag(message);
        h.itemView.setOnClickListener(clickListener);
        h.itemView.setOnLongClickListener(contentLongClickListener);
        // Only the status "processing" counts as pending. Other rows hide both buttons but still
        // tag them with their info, which may be null.
        boolean pending = info != null && "processing".equals(info.getStatus());
        h.agree.setVisibility(pending ? View.VISIBLE : View.GONE);
        h.reject.setVisibility(pending ? View.VISIBLE : View.GONE);
        h.agree.setTag(info);
        h.reject.setTag(info);
        h.agree.setOnClickListener(agreeClickListener);
        h.reject.setOnClickListener(rejectClickListener);
    }

    private String formatTime(String timestamp) {
        // The timestamp is a string of milliseconds. Empty gives empty text, and text that is not
        // a number is shown as it is.
        if (TextUtils.isEmpty(timestamp)) {
            return "";
        }
        try {
            return android.text.format.DateUtils.formatDateTime(context, Long.parseLong(timestamp),
                    android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME);
        } catch (NumberFormatException e) {
            return timestamp;
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView sender;
        final TextView time;
        final View agree;
        final View reject;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            agree = itemView.findViewById(app.im.R.id.approval_notice_agree);
            reject = itemView.findViewById(app.im.R.id.approval_notice_reject);
            sender = itemView.findViewById(app.im.R.id.views_notice_sender);
            time = itemView.findViewById(app.im.R.id.views_notice_time);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FooterHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(app.im.R.id.views_footer_text);
        }
    }
}
