package im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The groups to pick from. In choose mode (1) each row has a check mark for the groups chosen
 * (several at once when isChooseMore). A tap on a group's row goes to the click listener; the row's
 * group_name view shows the group's name and is tagged with its Group.
 */
public class GroupListAdapter extends BaseAdapter {
    /** The plain list. */
    public static final short MODE_NORMAL = 0;
    /** The list with a check mark per row. */
    public static final short MODE_CHOOSE = 1;

    private final Context context;
    private final List<Object> groups = new ArrayList<>();
    private final short mode;
    private final boolean chooseMore;
    private final Set<Object> selected = new HashSet<>();
    private View.OnClickListener onClickListener;
    private boolean needShowOnlyRead;

    public GroupListAdapter(Context context, List<?> groups) {
        this(context, groups, MODE_NORMAL, false);
    }

    public GroupListAdapter(Context context, List<?> groups, short mode, boolean chooseMore) {
        this.context = context;
        this.mode = mode;
        this.chooseMore = chooseMore;
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** Whether rows mark the groups whose chat is read-only for this purpose. */
    public void setNeedShowOnlyRead(boolean needShowOnlyRead) {
        this.needShowOnlyRead = needShowOnlyRead;
        notifyDataSetChanged();
    }

    public void refreshList(List<?> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
        selected.retainAll(this.groups);
        notifyDataSetChanged();
    }

    /** Chooses the group, or unchooses it when it was chosen; returns whether it is chosen now. */
    public boolean switchSelectedState(Group group) {
        boolean nowSelected;
        if (selected.contains(group)) {
            selected.remove(group);
            nowSelected = false;
        } else {
            if (!chooseMore) {
                selected.clear();
            }
            selected.add(group);
            nowSelected = true;
        }
        notifyDataSetChanged();
        return nowSelected;
    }

    public void selectAll() {
        selected.addAll(groups);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_group_item, parent, false);
        }
        Object group = getItem(position);
        TextView name = convertView.findViewById(app.im.R.id.group_name);
        name.setTag(group);
        // a row is a group, or the String header of its section, which takes no tap
        name.setText(group instanceof Group ? ((Group) group).getNickName() : String.valueOf(group));
        convertView.findViewById(app.im.R.id.only_read_status).setVisibility(needShowOnlyRead && isOnlyRead(group) ? View.VISIBLE : View.GONE);
        CheckBox check = convertView.findViewById(app.im.R.id.views_group_check);
        check.setVisibility(mode == MODE_CHOOSE ? View.VISIBLE : View.GONE);
        check.setChecked(selected.contains(group));
        convertView.setOnClickListener(group instanceof Group ? onClickListener : null);
        return convertView;
    }

    /** Whether the group's chat is read-only: read-only is forced for all chats, or its session is so. */
    private static boolean isOnlyRead(Object item) {
        if (!(item instanceof Group)) return false;
        ReadOnlyInfo info = AppConfigManager.getInstance().getReadOnlyInfo();
        if (info != null && info.isFunc_open() && info.isForceUse()) return true;
        AKSessionBean bean = SessionManager.getInstance().getAKSession(((Group) item).getName());
        return bean != null && bean.isReadStatus();
    }
}
