package im.ui.view;

import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import display.DisplayNameUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The recent chats to send to. In single choice a tap picks a chat at once; in multiple choice
 * each row has a check mark and taps toggle it, up to MAX_SELECTION chats.
 */
public class RecentChatAdapter extends BaseAdapter {
    /** The most chats that can be chosen at once. */
    public static final int MAX_SELECTION = 50;

    private final Context context;
    private final List<ChatHisBean> chats;
    private final Set<ChatHisBean> selected = new LinkedHashSet<>();
    private boolean singleChoose = true;
    private boolean needHideOnlyReadIcon;

    @SuppressWarnings("unchecked")
    public RecentChatAdapter(Context context, List<?> chats) {
        this.context = context;
        this.chats = (List<ChatHisBean>) chats;
    }

    public boolean isSingleChoose() {
        return singleChoose;
    }

    public void setSingleChoose(boolean singleChoose) {
        this.singleChoose = singleChoose;
    }

    /** Whether rows leave out the read-only mark (when a card is being sent). */
    public void setNeedHideOnlyReadIcon(boolean needHideOnlyReadIcon) {
        this.needHideOnlyReadIcon = needHideOnlyReadIcon;
    }

    /**
     * Toggles the chat's check mark. Returns false, changing nothing, when it would be one more
     * than MAX_SELECTION.
     */
    public boolean updateSelection(ChatHisBean chat) {
        if (selected.remove(chat)) {
            return true;
        }
        if (selected.size() >= MAX_SELECTION) {
            return false;
        }
        selected.add(chat);
        return true;
    }

    @Override
    public int getCount() {
        return chats == null ? 0 : chats.size();
    }

    @Override
    public ChatHisBean getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_recent_chat_item, parent, false);
        }
        ChatHisBean chat = getItem(position);
        TextView name = convertView.findViewById(app.im.R.id.views_recent_name);
        CheckBox check = convertView.findViewById(app.im.R.id.views_recent_check);
        // As the chat's title names it: a group by its name, a person by their display name.
        Group group = "group".equals(chat.getChatType()) ? GroupManager.getInstance().getGroupBySimpleName(chat.getWith()) : null;
        boolean notices = String.valueOf(chat.getWith()).startsWith(ak.im.sdk.manager.ApprovalNotificationManger.NOTIFIER); // the workflow's notices
        boolean feedback = "feedback".equals(chat.getChatType()); // an operator's row of the feedback sessions
        name.setText(group != null ? group.getNickName() : notices ? context.getString(app.im.R.string.approval_notice_title)
                : feedback ? context.getString(app.im.R.string.feedback_list_title, ak.im.sdk.manager.SessionManager.getInstance().getFeedbackSessionMap().size())
                : "single".equals(chat.getChatType()) ? DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(chat.getWith()) : chat.getWith());
        convertView.setTag(app.im.R.id.transform_view, name.getText().toString()); // the name the forward dialog asks with
        check.setVisibility(singleChoose ? View.GONE : View.VISIBLE);
        check.setChecked(selected.contains(chat));
        return convertView;
    }
}
