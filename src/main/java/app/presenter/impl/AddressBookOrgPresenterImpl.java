/*
 * Drives an address-book screen that shows users and organization rows in one mixed list, either
 * searched by keyword through public-user queries or browsed by department. Each load builds a new
 * RxObserver, runs the blocking manager call on the io scheduler and gets results on the main
 * thread, where the observer passes them to the view's fill methods; the presenter itself only
 * clears the list. All three loaders share one loading flag and the currentRequest observer, so
 * only one request runs at a time and a call made while one is pending is dropped. Selection
 * toggles are forwarded to the registered UserSelectListeners.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.AddressBookInfo;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.smack.PagedResult;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ui.AddressBookView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import listener.UserSelectListener;

import contract.AddressBookPresenter;

import rx.RxObserver;

public class AddressBookOrgPresenterImpl implements AddressBookPresenter {

    private final AddressBookView view;
    /**
     * Server-reported total, set by a keyword search or by a department query with id 0, and
     * compared against the loaded User rows to decide whether more pages exist.
     */
    private long totalCount;
    //需要的数据类型为OrganizationBean&user
    private List users;
    /**
     * Set before each request and cleared by its callbacks or by cancelQuery; while true, new
     * loads return early.
     */
    private boolean loading;
    private final int pageSize = 20;
    private String TAG = "IAddressBookOrgArchPresenterImpl";
    //关键字
    public String queryKeyword;
    public String groupName;
    //群组成员 号码名单
    private Set<String> memberNames;
    /**
     * Observer of the latest request; each loader disposes the previous one before replacing it.
     */
    private RxObserver currentRequest;
    /**
     * Department of the last queryDepartment call; queryDepartmentAfterInflate reads this field on
     * the io thread.
     */
    private long departmentId;

    public AddressBookOrgPresenterImpl(AddressBookView view, String groupName) {
        this.view = view;
        this.groupName = groupName;
        users = new ArrayList();
        // Runs during construction, so the view must already be able to take the adapter data.
        initData();
    }

    /**
     * Counts only User entries and skips OrganizationBean rows, so the result can be compared with
     * the server's user total; returns 0 for a null list.
     */
    private long countUsers() {
        long userCount = 0;
        if (users == null) return 0;
        for (Object object : users) {
            if (object instanceof User) userCount++;
        }

        return userCount;
    }

    /**
     * Loads the member names of the group, if any, and initializes the adapter
     */
    private void initData() {
        // memberNames stays null when no group name was given or the group is unknown, and then no
        // user is rejected as an existing member.
        if (!TextUtils.isEmpty(groupName)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if (group != null) {
                this.memberNames = group.getMemberNamesSet();
            }
        }
        view.initAdapter(users, memberNames);
    }

    /**
     * 查询公开用户 每页显示20条数据
     * @param page 当前页码
     * @param queryEmitter
     */
    private void queryUsersPage(int page, ObservableEmitter queryEmitter) {

        // Blocking call made on the io scheduler; the page number passes through unchanged and
        // pageSize caps each page at 20 entries. Exactly one value is emitted before completion,
        // and RxJava 2 turns a null onNext value into an error.
        AddressBookInfo usersResult = UserManager.getInstance().queryPublicUser(queryKeyword, page, pageSize, true,null);
        queryEmitter.onNext(usersResult);
        queryEmitter.onComplete();
    }

    @Override
    public void cancelQuery() {
        if (currentRequest != null) {
            currentRequest.dispose();
            // Disposing stops the observer's callbacks, so loading is cleared here; otherwise
            // later loads would keep returning early.
            loading = false;
        }
    }

    @Override
    public void destroy() {
        // Unlike cancelQuery, this leaves the loading flag as it is.
        if (currentRequest != null) {
            currentRequest.dispose();
        }
    }

    @Override
    public int getChildUserCount(int startIndex, OrganizationBean parent) {
        // With no parent and a start at the top of the list, the whole row count is returned.
        if (startIndex == 0 && parent == null) {
            return this.users.size();
        }
        // Scans from startIndex and counts User rows whose department equals parent.mId. It stops
        // at a user in the parent's own parent department, or at an OrganizationBean with the same
        // parent id as parent. Users of other departments are passed over uncounted. startIndex
        // must be past parent's own row, because parent matches the sibling test and would end the
        // scan at once. Example: [OrgA(id 5, parent 1), U(5), U(5), OrgB(id 6, parent 1)] with
        // startIndex 1 and parent OrgA gives 2.
        int i = 0;
        for (int start = startIndex; start < users.size(); start++) {
            Object object = users.get(start);

            if (object instanceof User) {
                User user = (User) object;
                if (Long.toString(user.getmDepartment()).equals(parent.mId)) {
                    i++;
                } else {
                    if (Long.toString(user.getmDepartment()).equals(parent.mParentId)) {
                        break;
                    }
                }
            } else if (object instanceof OrganizationBean) {
                OrganizationBean ins = (OrganizationBean) object;
                if (ins.getmParentId().equals(parent.getmParentId())) {
                    break;
                }
            }
        }
        return i;
    }

    @Override
    public int getNoOrgUserCount() {
        if (this.users == null) {
            return 0;
        }
        int i = 0;
        // Walks backward and counts the User rows after the last OrganizationBean; for example
        // [Org, U, U] gives 2, and a list with no organization rows gives its full size.
        for (int start = this.users.size() - 1; start >= 0; start--) {
            Object object = this.users.get(start);
            if (object instanceof User) {
                i++;
            } else if (object instanceof OrganizationBean) {
                break;
            }
        }
        return i;
    }

    @Override
    public List<Object> getSelectedUser() {
        return UserManager.getInstance().getSelectedUserList();
    }

    @Override
    public ArrayList<String> getSelectedUserJidList() {
        ArrayList<String> userJidList = new ArrayList<>();
        // The double cast assumes every selected entry is a User; the JIDs keep the selection
        // order.
        ArrayList<User> selectedUsers = (ArrayList<User>) (ArrayList) UserManager.getInstance().getSelectedUserList();
        for (User user : selectedUsers) {
            userJidList.add(user.getJID());
        }

        return userJidList;
    }

    @Override
    public void handleItemClickWhenDisplayMode(int position) {

    }

    @Override
    public void handleItemClickWhenSelectMode(int position) {
        // position must point at a User row; an organization row would fail the cast.
        handleUserClickWhenSelectMode((User) users.get(position));
    }

    @Override
    public void handleSelectedItemClick(int position) {
        // Here position indexes UserManager's selected list, not users.
        handleUserClickWhenSelectMode((User) UserManager.getInstance().getSelectedUserList().get(position));
    }

    @Override
    public void handleUserClickWhenSelectMode(User checkedUser) {
        // May be -1 when the user is not in the loaded list; that value goes straight to
        // refreshViewAfterClickItem.
        int itemPosition = indexOfUser(checkedUser);
        ArrayList<UserSelectListener> ALlistiners = UserManager.getInstance().getUserSelectListeners();
        if (!UserManager.getInstance().isUserSelected(checkedUser)) {
            // The current account and existing group members cannot be picked; this returns before
            // any listener call or view refresh.
            if (AppConfigManager.getInstance().getUsername().equals(checkedUser.getName()) || (memberNames != null && memberNames.contains(checkedUser.getName()))) {
                Log.w(TAG, "user is already in the group.user name:" + checkedUser.getName());
                return;
            }
            // This branch does not add the user to UserManager itself; it only notifies the
            // listeners with true.
            if (ALlistiners != null) {
                for (UserSelectListener ls : ALlistiners) {
                    ls.callback(checkedUser, true);
                }
            }
            view.refreshViewAfterClickItem(itemPosition, -1);
        } else {
            // Deselection removes the user from UserManager first, then notifies the listeners
            // with false.
            removeSelectedUser(checkedUser);
            if (ALlistiners != null) {
                for (UserSelectListener ls : ALlistiners) {
                    ls.callback(checkedUser, false);
                }
            }
            view.refreshViewAfterClickItem(itemPosition, -1);
        }
    }

    @Override
    public void removeSelectedUser(User user) {
        UserManager.getInstance().removeSelectedUser(user);
    }

    @Override
    public long getTotalUserCount() {
        return totalCount;
    }

    @Override
    public int getOrgPosition(OrganizationBean organizationBean) {
        int position = this.users.indexOf(organizationBean);
        if (position != -1) {
            return position;
        }
        // Falls back to matching by mId when the list holds a different instance for the same
        // organization.
        for (Object object : this.users) {
            if (object instanceof OrganizationBean) {
                OrganizationBean o = (OrganizationBean) object;
                if (o.getmId().equals(organizationBean.getmId())) {
                    return this.users.indexOf(o);
                }
            }
        }
        return -1;
    }

    @Override
    public int indexOfUser(User user) {
        // The name fallback skips organization rows and compares User rows by name.
        int position = this.users.indexOf(user);
        if (position != -1) {
            return position;
        }
        for (int i = 0, size = this.users.size(); i < size; i++) {
            Object temp = this.users.get(i);
            if (temp instanceof User && ((User) temp).getName().equals(user.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param page
     * @param showDialog
     * @param clearAdapterData 是否清空列表数据
     */
    @Override
    public void loadAddressPage(int page, boolean showDialog, boolean clearAdapterData) {
        // The dialog is shown before the loading check, so a call dropped as a duplicate still
        // shows it; the pending request's callbacks dismiss it.
        if (showDialog) {
            this.view.showQueryingDialog();
        }
        if (loading) {
            Log.w(TAG, "loading address book");
            return;
        }
        this.loading = true;
        // Drops the previous observer so only the new one receives results.
        if (currentRequest != null) {
            currentRequest.dispose();
        }

        this.currentRequest = new RxObserver<AddressBookInfo>() {
            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                view.setLoadStatus(3, null, 16842960L);
                loading = false;
            }

            @Override
            public void onNext(AddressBookInfo addressBookInfo) {
                loading = false;
                view.dismissQueryingDialog();
                // The total is replaced on each result, and clearing before the fill makes a fresh
                // search replace the list rather than append to it.
                totalCount = addressBookInfo.mTotalCount;
                List<User> userList = addressBookInfo.mUsers;
                if (clearAdapterData) {
                    users.clear();
                    view.notifyDataSetChanged();
                }
                if (userList != null) {
                    view.fillDataInSearchMode(queryKeyword, userList);
                }
            }
        };
        //组织成员列表 查询
        Observable<AddressBookInfo> result = Observable.create(queryUsersEmitter -> queryUsersPage(page, queryUsersEmitter));
        // queryUsersPage runs on the io scheduler, and every callback above runs on the main
        // thread, which is why they may touch the view.
        result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentRequest);
    }

    @Override
    public void loadNextPage(long departmentId, int page) {

        Log.i(TAG, "total count is:" + this.totalCount + ",current size:" + this.users.size());
        // Only User rows are compared with the total: with totalCount 45, 40 loaded users allow
        // another page, while 45 sends status 2 and stops.
        if (this.totalCount <= countUsers()) {
            Log.w(TAG, "load all users do not need load more");
            view.setLoadStatus(2, null, departmentId);
            return;
        }
        // This check runs after the end-of-list check, so a finished list reports status 2 even
        // while a request is pending.
        if (this.loading) {
            Log.w(TAG, "loading next page address book");
            return;
        }
        loading = true;
        if (currentRequest != null) {
            currentRequest.dispose();
        }
        // Results are keyed by the department id as a string for view.fillData, and totalCount is
        // not changed by later pages.
        final String key = departmentId + "";
        currentRequest = new RxObserver<PagedResult>() {
            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.showToast(R.string.load_err_try_later);
                view.dismissQueryingDialog();
                view.setLoadStatus(3, null,
                        departmentId);
            }

            @Override
            public void onNext(PagedResult addressBookInfo) {
                loading = false;
                List<User> orgLists = addressBookInfo.data;
                view.dismissQueryingDialog();
                view.fillData(key, orgLists);

            }
        };
        Observable result = UserManager.getInstance().queryDepartment(departmentId, page, pageSize, false);
        result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentRequest);
    }

    @Override
    public void queryDepartment(long departmentId, boolean showDialog) {
        if (showDialog) {
            this.view.showQueryingDialog();
        }
        if (this.loading) {
            Log.w(TAG, "loading address book");
            return;
        }
        this.loading = true;
        if (currentRequest != null) {
            currentRequest.dispose();
        }
        // Stored before the observable is built, because queryDepartmentAfterInflate reads the
        // field rather than the parameter.
        this.departmentId = departmentId;
        this.currentRequest = new RxObserver<PagedResult>() {
            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                loading = false;
            }

            @Override
            public void onNext(PagedResult addressBookInfo) {
                loading = false;

                view.dismissQueryingDialog();
                if (addressBookInfo == null) {
                    Log.w(TAG , "query result is empty");
                    return;
                }
                // Only the root query, with an id of exactly 0, resets the total and clears the
                // list; deeper departments are filled in beside the existing rows. A negative id
                // still takes the organization-refresh path below without this reset.
                if (departmentId == 0) {
                    totalCount = addressBookInfo.getTotalCount();
                    view.setTotalUser(totalCount);
                    users.clear();
                    view.notifyDataSetChanged();
                }

                List<User> addressBooks = addressBookInfo.data;
                if (addressBooks != null) {
                    view.fillData(departmentId + "", addressBooks);
                }
            }
        };
        // An id of 0 or below first fetches the organization tree from the server and inflates it,
        // then queries page 1 of the department; a positive id queries page 1 directly.
        Observable observable = departmentId <= 0 ? EnterpriseManager.getInstance().queryOrganizationFromServer().flatMap(list -> queryDepartmentAfterInflate(list)) : UserManager.getInstance().queryDepartment(this.departmentId, 1, pageSize, false);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentRequest);

    }

    /**
     * Runs inside flatMap on the io scheduler, so the organization data is inflated before the
     * department query starts.
     */
    private ObservableSource queryDepartmentAfterInflate(ArrayList<OrganizationBean> organizationList) {
        EnterpriseManager.getInstance().inflateOrganizationData(organizationList, true);
        return UserManager.getInstance().queryDepartment(departmentId, 1, pageSize, true);
    }

    @Override
    public void queryAddressBook(String keyword, boolean showdialog) {
        // The keyword field is set first because queryUsersPage reads it on the io thread; a
        // search always starts at page 0 and clears the list.
        this.queryKeyword = keyword;
        this.loadAddressPage(0, showdialog, true);
    }

}
