/*
 * Adapts a list of contact sections for an animated expandable list. Each section becomes a group
 * row showing its title and an expand or collapse arrow, and each item in it becomes a child row
 * showing either a User or a Group. Both kinds of row reuse recycled views through holder objects
 * kept in the view tag, and each bind sets the visibility of the optional views, so a reused row
 * does not keep the last item's icon or remark. The click listener is attached only when a row is
 * created, so it must be set before rows are first inflated.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements SwipeMenuView.OnSwipeItemClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list whose elements getGroup casts to ContactSection. It stays null until setData or
     * refreshlist runs, so one of them must be called before the list view asks for counts.
     */
    private List groups;
    private User currentUser;
    /**
     * Rewritten at the start of every child bind and holds only the item bound last; childView,
     * currentUser and currentGroup work the same way.
     */
    private Object currentChild = null;
    private View.OnClickListener clickListener;
    View childView = null;
    ContactMenuHelper menuHelper = null;

    private View.OnLongClickListener longClickListener;

    public void setOnSwipeItemClickListener(AnimatedExpandableListView.OnSwipeMenuItemClickListener onSwipeItemClickListener) {
    }

    public void setMenuClickOperation() {
    }

    private static class GroupItemHolder {
        TextView titleText;
        ImageView indicatorImage;
    }

    private static class ContactItemHolder {
        TextView nameText;
        TextView memberCountText;
        ImageView dividerImage;
        ImageView headImage;
        TextView remarkText;
        ImageView securityImage;
    }

    public ExampleAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Picks a gray key drawable by substrings of the binding ID, tested in a fixed order:
     * "akey.bt", "akey.tf", "akey.sw", then "akey.usb" or any "@". The first match wins, so
     * "akey.bt@x" gives the bkey icon, not the ukey one. A null user, or an ID matching none of
     * them, returns 0, which the child bind treats as hiding the icon.
     */
    private int getKeyIconRes(User user) {
        if (user == null) {
            Log.w("ExampleAdapter", "user is null");
            return 0;
        }
        if (user.getBindingID() != null && user.getBindingID().contains("akey.bt")) {
            return R.drawable.bkey_gray;
        } else if (user.getBindingID() != null && user.getBindingID().contains("akey.tf")) {
            return R.drawable.tkey_gray;
        } else if (user.getBindingID() != null && user.getBindingID().contains("akey.sw")) {
            return R.drawable.skey_gray;
        } else if (user.getBindingID() != null &&
                (user.getBindingID().contains("akey.usb") || user.getBindingID().contains("@"))) {
            return R.drawable.ukey_gray;
        }
        return 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes straight into the section's items with no bounds check, so both positions must
        // be in range.
        return getGroup(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions and hasStableIds reports false, so an id does not follow its item
        // when the list is reordered.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public ContactSection getGroup(int groupPosition) {
        return (ContactSection) groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    GroupItemHolder groupHolder = null;
    View groupView = null;
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContactSection contactSection = getGroup(groupPosition);

        // A null convertView means a fresh row. It is inflated against the parent without being
        // attached, and its holder is stored as the tag, which the recycled branch reads back.
        if (convertView == null) {
            groupHolder = new GroupItemHolder();
            groupView = inflater.inflate(R.layout.contact_list_item, parent, false);
            groupHolder.indicatorImage = (ImageView) groupView.findViewById(R.id.indicator);
            groupHolder.titleText = (TextView) groupView.findViewById(R.id.text);
            groupView.setTag(groupHolder);
        } else {
            groupView = convertView;
            groupHolder = (GroupItemHolder) groupView.getTag();
        }

        groupHolder.titleText.setText(contactSection.title);

        if (isExpanded) {
            groupHolder.indicatorImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            groupHolder.indicatorImage.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        }

        return groupView;
    }

    ContactItemHolder childHolder = null;
    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Read first because both the listener setup and the binding below branch on the item's
        // type.
        currentChild = getChild(groupPosition, childPosition);

        if (convertView == null) {
            childView = inflater.inflate(R.layout.contact_expand_item, null);
            childHolder = new ContactItemHolder();
            childHolder.nameText = (TextView) childView.findViewById(R.id.contact_name_txt);
            childHolder.dividerImage = (ImageView) childView.findViewById(R.id.alphabetic_divide_img);
            childHolder.remarkText = (TextView) childView.findViewById(R.id.contact_remark_txt);
            childHolder.headImage = (ImageView) childView.findViewById(R.id.contact_head_img);
            childHolder.securityImage = (ImageView) childView.findViewById(R.id.security_img);
            childHolder.memberCountText = (TextView) childView.findViewById(R.id.group_user_number);

            // The long-click listener is attached only to User rows. A recycled row has it set or
            // cleared again below to match the item being bound.
            if (currentChild instanceof User) {
                childView.setOnLongClickListener(longClickListener);
            }

            // The click listener is attached only here, at creation, so a listener set later
            // through setOnClickListener reaches only rows inflated afterwards.
            childView.setOnClickListener(clickListener);
            childView.setTag(childHolder);
        } else {
            childView = convertView;
            childHolder = (ContactItemHolder) convertView.getTag();
            if (currentChild instanceof User) {
                childView.setOnLongClickListener(longClickListener);
            } else {
                childView.setOnLongClickListener(null);
                childView.setLongClickable(false);
            }
        }

        if (currentChild instanceof User) {
            currentUser = (User) currentChild;
            // The assistant account always shows its display name, even when it is null. Any other
            // user falls back to getName when the display name is null.
            if (GardeRexUtils.isAKeyAssistant(currentUser.getJID())) {
                childHolder.nameText.setText(currentUser.getDisplayName());
            } else {
                if (currentUser.getDisplayName() != null) {
                    childHolder.nameText.setText(currentUser.getDisplayName());
                } else {
                    childHolder.nameText.setText(currentUser.getName());
                }
            }
            GlideImageManager.getInstance().displayUserAvatar(currentUser, childHolder.headImage);

            // The key icon appears only when the binding ID is non-empty and getKeyIconRes finds a
            // drawable; every other path hides it.
            if (currentUser.getBindingID() != null && currentUser.getBindingID().length() > 0) {
                int res = getKeyIconRes(currentUser);
                if (res != 0) {
                childHolder.securityImage.setImageResource(res);
                childHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    childHolder.securityImage.setVisibility(View.GONE);
                }
            } else {
                childHolder.securityImage.setVisibility(View.GONE);
            }

            // A remark made only of whitespace counts as empty and hides the remark line.
            if (currentUser.getRemark() != null && currentUser.getRemark().trim().length() != 0) {
                childHolder.remarkText.setText(currentUser.getRemark());
                childHolder.remarkText.setVisibility(View.VISIBLE);
            } else {
                childHolder.remarkText.setVisibility(View.GONE);
            }

            childHolder.memberCountText.setVisibility(View.GONE);
        } else if (currentChild instanceof Group) {
            currentGroup = (Group) currentChild;

            childHolder.nameText.setText(currentGroup.getNickName());

            if (currentGroup.isSecurity()) {
                childHolder.securityImage.setImageResource(R.drawable.skey_gray);
                childHolder.securityImage.setVisibility(View.VISIBLE);
            } else {
                childHolder.securityImage.setVisibility(View.GONE);
            }

            childHolder.remarkText.setVisibility(View.GONE);

            // The member count is the size of the group's member name list joined directly to a
            // localized suffix; a group with 12 names shows "12" followed by that string.
            childHolder.memberCountText.setText(currentGroup.getMemberListName().size()
                    +ResourceUtils.getString(this.context, R.string.person_num));
            childHolder.memberCountText.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayGroupAvatar(currentGroup,childHolder.headImage);
        }

        // The bound User or Group is kept as the name view's tag. An item that is neither leaves
        // every view as the recycled row had it, and only this tag changes.
        childHolder.nameText.setTag(currentChild);

        return childView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return getGroup(groupPosition).items.size();
    }

    /**
     * Swaps in a new section list and notifies the view. setData below swaps the list without
     * notifying, so its caller must trigger the refresh.
     */
    public void refreshlist(List<ContactSection> list) {
        this.groups = list;
        notifyDataSetChanged();
    }

    public void setData(List<ContactSection> groups) {
        this.groups = groups;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Applied to User rows on every bind, whether created or recycled, so a change here reaches
     * rows as they are rebound.
     */
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    private Group currentGroup;

    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
    }
}
