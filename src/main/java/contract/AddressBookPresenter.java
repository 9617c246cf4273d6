package contract;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.OrganizationBean;
import ak.im.module.User;

/**
 * What the address book screen asks of its presenter: paging the public users and the
 * departments, searching, and the users picked in select mode.
 */
public interface AddressBookPresenter {
    void cancelQuery();

    void destroy();

    int getChildUserCount(int startIndex, OrganizationBean parent);

    int getNoOrgUserCount();

    List<Object> getSelectedUser();

    ArrayList<String> getSelectedUserJidList();

    void handleItemClickWhenDisplayMode(int position);

    void handleItemClickWhenSelectMode(int position);

    void handleSelectedItemClick(int position);

    void handleUserClickWhenSelectMode(User checkedUser);

    void removeSelectedUser(User user);

    long getTotalUserCount();

    int getOrgPosition(OrganizationBean organizationBean);

    int indexOfUser(User user);

    void loadAddressPage(int page, boolean showDialog, boolean clearAdapterData);

    void loadNextPage(long departmentId, int page);

    void queryDepartment(long departmentId, boolean showDialog);

    void queryAddressBook(String keyword, boolean showDialog);
}
