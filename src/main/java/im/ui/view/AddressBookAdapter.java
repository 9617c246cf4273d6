/*
 * Feeds a ListView with one address-book row per user, reusing row views through a holder stored
 * as each row's tag. Every getView call refills the holder from the user at that position: the
 * department line, gender icon, avatar, and either a selection icon with the display nickname or,
 * outside mode 7, the group-and-nickname text. In mode 7 the icon state comes first from
 * isForbidden, which checks the logged-in username and the excluded-name set, and then from
 * UserManager's selection state. Rows therefore change only when the list asks getView to draw
 * them again.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public class AddressBookAdapter extends BaseAdapter {
    /**
     * Its hashCode is the key under which getView attaches each row's User to the row's root view.
     */
    public static String viewTagKey = "view_tag_key";
    /**
     * Scratch state rewritten by every getView call, together with currentHolder and currentUser;
     * none of them means anything between calls.
     */
    View currentView = null;
    AddressBookViewHolder currentHolder = null;
    private LayoutInflater inflater;
    private List users;
    private User currentUser;
    private Context context;
    /**
     * Only the value 7 changes behaviour in getView; the default 3 takes the plain branch.
     */
    private int mode = 3;
    /**
     * May be null, in which case isForbidden blocks only the logged-in user.
     */
    private Set excludedNames;

    public AddressBookAdapter(Context ctx, List<User> users, Set<String> excludedNames) {
        this.users = users;
        this.inflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.excludedNames = excludedNames;
    }

    /**
     * Example: with logged-in name "a" and excluded names {"b"}, users "a" and "b" return true and
     * user "c" returns false.
     */
    private boolean isForbidden(User user) { //过滤掉自己以及在禁选列表中的人
        if (AppConfigManager.getInstance().getUsername().equals(user.getName()))
            return true;

        if (excludedNames == null)
            return false;

        return excludedNames.contains(user.getName());
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return (User) users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so the same user gets a different id when its position changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentUser = getItem(position);

        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are looked up once and cached in the holder. A recycled row already carries
        // its holder as its tag.
        if (convertView == null) {
            currentView = inflater.inflate(R.layout.address_book_item, null);
            currentHolder = new AddressBookViewHolder();
            currentHolder.nicknameText = currentView.findViewById(R.id.address_book_nickname_txt);
            currentHolder.akeyIdText = currentView.findViewById(R.id.address_book_akeyid_txt);
            currentHolder.akeyIdLayout = currentView.findViewById(R.id.address_book_akeyid_layout);
            currentHolder.remarkText = currentView.findViewById(R.id.address_book_remark_txt);
            currentHolder.dutyText = currentView.findViewById(R.id.tv_2);
            currentHolder.remarkLayout = currentView.findViewById(R.id.address_book_remark_layout);
            currentHolder.avatarImage = currentView.findViewById(R.id.address_book_avatar);
            currentHolder.genderImage = currentView.findViewById(R.id.address_book_gender);
            currentHolder.selectImage = currentView.findViewById(R.id.address_is_select_view);
            currentView.setTag(currentHolder);
        } else {
            currentView = convertView;
            currentHolder = (AddressBookViewHolder) currentView.getTag();
        }

        // Tagging the nickname view with the user lets code that holds only that view find the
        // user it shows.
        currentHolder.nicknameText.setTag(currentUser);
        currentUser.getRemark();

        // Both layouts are hidden on every bind, including recycled rows that may have shown them
        // before.
        currentHolder.akeyIdLayout.setVisibility(View.GONE);
        currentHolder.remarkLayout.setVisibility(View.GONE);
        String duty_depart = currentUser.getDutyDepart();
        // An empty or null department hides the view instead of leaving a blank line.
        if (TextUtils.isEmpty(duty_depart)) {
            currentHolder.dutyText.setVisibility(View.GONE);
        } else {
            currentHolder.dutyText.setVisibility(View.VISIBLE);
            currentHolder.dutyText.setText(duty_depart);
        }

        String gender = currentUser.getGender();
        // Only the exact strings "Female" and "Male" show an icon; null or any other value hides
        // it, so a recycled row never keeps the previous user's icon.
        if ("Female".equals(gender)) {
            currentHolder.genderImage.setVisibility(View.VISIBLE);
            currentHolder.genderImage.setImageResource(R.drawable.sex_woman_icon);
        } else if ("Male".equals(gender)) {
            currentHolder.genderImage.setVisibility(View.VISIBLE);
            currentHolder.genderImage.setImageResource(R.drawable.sex_man_icon);
        } else {
            currentHolder.genderImage.setVisibility(View.GONE);
        }

        // Selection mode: forbidden takes precedence over selected, and the string tag mirrors the
        // icon shown so the state can be read back from the view.
        if (7 == this.mode) {
            currentHolder.selectImage.setVisibility(View.VISIBLE);
            if (isForbidden(currentUser)) {
                currentHolder.selectImage.setImageResource(R.drawable.ic_user_forbidden);
                currentHolder.selectImage.setTag("forbidden");
            } else if (UserManager.getInstance().isUserSelected(currentUser)) {
                currentHolder.selectImage.setTag("ic_user_selected");
                currentHolder.selectImage.setImageResource(R.drawable.ic_user_selected);
            } else {
                currentHolder.selectImage.setTag("ic_user_unselect");
                currentHolder.selectImage.setImageResource(R.drawable.ic_user_unselect);
            }
            currentHolder.nicknameText.setText(currentUser.getDisplayNickName());
        } else {
            // The selection icon is hidden on every bind here, so rows recycled from mode 7 don't
            // keep it.
            currentHolder.nicknameText.setText(currentUser.getGroupAndNickName());
            currentHolder.selectImage.setVisibility(View.GONE);
        }

        // Overwrites any earlier user on a recycled row, keeping this tag in step with what the
        // row now shows.
        currentView.setTag(AddressBookAdapter.viewTagKey.hashCode(), currentUser);
        GlideImageManager.getInstance().displayUserAvatar(currentUser, currentHolder.avatarImage);

        return currentView;
    }

    /**
     * Only stores the value; rows already on screen keep their old look until getView runs for
     * them again.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    class AddressBookViewHolder {
        TextView nicknameText;
        TextView akeyIdText;
        View akeyIdLayout;
        TextView remarkText;
        TextView dutyText;
        View remarkLayout;
        ImageView avatarImage;
        ImageView genderImage;
        ImageView selectImage;
    }

}
