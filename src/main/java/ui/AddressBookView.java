package ui;

import java.util.List;
import java.util.Set;

import ak.im.module.User;

/**
 * The address book as its presenter fills it: departments and users, paged, searched and picked.
 */
public interface AddressBookView {
    /**
     * Hands the list the adapter shows (departments and users) and the names already in the group
     * being added to, if any.
     */
    void initAdapter(List items, Set<String> memberNames);

    void notifyDataSetChanged();

    void fillData(String departmentKey, List<User> users);

    void fillDataInSearchMode(String keyword, List<User> users);

    void refreshViewAfterClickItem(int position, int selectedPosition);

    /** The load state of the list's footer; departmentId names the department being paged. */
    void setLoadStatus(int status, String keyword, long departmentId);

    void setTotalUser(long total);

    void showQueryingDialog();

    void dismissQueryingDialog();

    void showToast(int resId);
}
