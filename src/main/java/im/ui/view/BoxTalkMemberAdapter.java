/*
 * Shows the box's members below a fixed add row. Positions are shifted by one: the member at index
 * i is at position i + 1. The two view types keep recycled add rows and member rows apart. Only
 * member rows are bound to data.
 */
package im.ui.view;

import ak.im.module.BoxTalkMember;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The members of a box: a first row that adds a member, then one row per member (nickname and
 * key id). The member list is held, not copied, so the screen's changes show once it notifies.
 */
public class BoxTalkMemberAdapter extends BaseAdapter {
    private static final int TYPE_ADD = 0;
    private static final int TYPE_MEMBER = 1;
    private final List<BoxTalkMember> members;
    private final Context context;

    public BoxTalkMemberAdapter(List<BoxTalkMember> members, Context context) {
        this.members = members;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The add row is always there, so even a null or empty list gives one row.
        return (members == null ? 0 : members.size()) + 1;
    }

    /** Row 0 (the add row) has no member. */
    @Override
    public BoxTalkMember getItem(int position) {
        return position == 0 ? null : members.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With two types declared, the list hands getView only recycled views of the same type. This
     * is why the add row can be returned as it is and member rows can assume the member layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ADD : TYPE_MEMBER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (position == 0) {
            return convertView != null ? convertView
                    : inflater.inflate(app.im.R.layout.views_box_member_add_item, parent, false);
        }
        if (convertView == null) {
            convertView = inflater.inflate(app.im.R.layout.views_box_member_item, parent, false);
        }
        BoxTalkMember member = getItem(position);
        TextView name = convertView.findViewById(app.im.R.id.views_box_member_name);
        TextView akeyId = convertView.findViewById(app.im.R.id.views_box_member_akey);
        // An empty nickname falls back to the username.
        name.setText(TextUtils.isEmpty(member.getNickname()) ? member.getUsername() : member.getNickname());
        akeyId.setText(member.getAkeyid());
        // The key id line is hidden when there is none, so rows without one take less room.
        akeyId.setVisibility(TextUtils.isEmpty(member.getAkeyid()) ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
