/*
 * Shows a paged list of users fed by an AddressBookOrgPresenterImpl, which calls back into this
 * fragment through the AddressBookView methods. onCreateView reads the picker arguments, wires the
 * list, footer, scroll and search listeners, and asks for the department's first page. The
 * presenter then calls initAdapter, which keeps the list it is given as items and passes that list
 * to the adapter. Later, fillData or fillDataInSearchMode append users to it. Scrolling to the end
 * asks for the next page, typing switches to keyword results, and the footer shows the loading,
 * count or nothing-found status. type, parentOrgId and orgSimpleName are read in onCreateView, so
 * they must be set before the view is made.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ResourceUtils;
import app.presenter.impl.AddressBookOrgPresenterImpl;
import contract.AddressBookPresenter;
import im.ui.view.AddressBookAdapter;
import ui.AddressBookView;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The address book's page of people: the users of the organisation (or of one department), paged
 * from the server and searched by keyword. Without a purpose a click opens the person's profile;
 * with one (the user picker) a click picks or drops the person for the picker's screens.
 * Arguments of the picker: "forbidden_list" (names that can't be picked), "radioMode" (one pick
 * closes the screen), "EXTRA_INT_MAX_COUNT" (the most picks, -1 for no limit) and "hint_prefix"
 * (the search hint).
 */
public class ContactFragment extends BaseFragment implements AddressBookView {
    /**
     * Turns the number of rows already shown into the next page number in loadMore. For example,
     * 40 rows lead to a request for page 3.
     */
    private static final int PAGE_SIZE = 20;

    /** The picker's purpose; null or empty to browse. */
    public String type;
    /** The department shown; 0 or below for the whole organisation. */
    public long parentOrgId = -1;
    /** The group whose members can't be picked again, if any. */
    public String orgSimpleName;

    private ListView listView;
    private EditText searchInput;
    private TextView footerView;
    private AddressBookAdapter adapter;
    private AddressBookPresenter presenter;
    /**
     * Set by initAdapter; search and addUsers work on this same list.
     */
    private List<Object> items;
    private final Set<String> forbiddenNames = new HashSet<>();
    private boolean radioMode;
    /**
     * Only values above 0 are enforced in onItemClick, so -1 and 0 both mean no limit.
     */
    private int maxCount = -1;
    /**
     * Null while browsing the department. While a keyword is set, loadMore does nothing, because
     * search results are not paged here.
     */
    private String keyword;
    /**
     * Set by setLoadStatus once the rows shown reach the presenter's total; every new search
     * clears it, which allows paging again.
     */
    private boolean allLoaded;

    private boolean isPicker() {
        return !TextUtils.isEmpty(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(app.im.R.layout.fragment_address_book, container, false);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> forbidden = args.getStringArrayList("forbidden_list");
            if (forbidden != null) forbiddenNames.addAll(forbidden);
            radioMode = args.getBoolean("radioMode", false);
            maxCount = args.getInt("EXTRA_INT_MAX_COUNT", -1);
        }
        listView = root.findViewById(app.im.R.id.address_book_listview);
        searchInput = root.findViewById(app.im.R.id.search_enterprise_address_book);
        String hint = args == null ? null : args.getString("hint_prefix");
        if (!TextUtils.isEmpty(hint)) searchInput.setHint(hint);
        footerView = new TextView(inflater.getContext());
        // Converts 12 dp to pixels, for example 36 px at density 3.0.
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setGravity(android.view.Gravity.CENTER);
        // The false flag makes the footer unselectable. onItemClick also drops any position at or
        // beyond the adapter's count.
        listView.addFooterView(footerView, null, false);
        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last row in view. getCount includes the
                // footer, so the footer itself must be visible. For example, 20 users plus the
                // footer give a count of 21, and a last visible position of 20 triggers loadMore.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        presenter = new AddressBookOrgPresenterImpl(this, orgSimpleName);
        // A negative department id is raised to 0, the whole organisation. This first query passes
        // true; the reload from search passes false.
        presenter.queryDepartment(Math.max(parentOrgId, 0), true);
        return root;
    }

    private void search(String text) {
        keyword = TextUtils.isEmpty(text) ? null : text;
        allLoaded = false;
        // Any query still running is cancelled before the new one starts.
        presenter.cancelQuery();
        if (keyword == null) {
            // Clearing the keyword empties the list before the department is queried again, so
            // search results don't stay mixed in with the department's users.
            items.clear();
            adapter.notifyDataSetChanged();
            presenter.queryDepartment(Math.max(parentOrgId, 0), false);
        } else {
            presenter.queryAddressBook(keyword, false);
        }
    }

    private void loadMore() {
        if (allLoaded || keyword != null || adapter == null) return;
        // The page number comes from integer division: 20 rows ask for page 2, and 45 rows ask for
        // page 3.
        presenter.loadNextPage(Math.max(parentOrgId, 0), adapter.getCount() / PAGE_SIZE + 1);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position at or beyond the adapter's count is the footer, so it is ignored here.
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        User user = adapter.getItem(position);
        if (!isPicker()) {
            GardeRexUtils.startUserInfoActivity(getActivity(), user.getJID());
            return;
        }
        // Forbidden users are ignored without a message. The check is by name, not by JID.
        if (forbiddenNames.contains(user.getName())) return;
        boolean selected = UserManager.getInstance().isUserSelected(user);
        // The limit blocks only new picks. With maxCount 5 and 5 users already selected, tapping
        // an unselected user shows the toast. Tapping a selected one still goes to the presenter.
        if (!selected && maxCount > 0 && UserManager.getInstance().getSelectedUserList().size() >= maxCount) {
            showToast(ResourceUtils.getString(context, app.im.R.string.contacts_select_at_most, maxCount));
            return;
        }
        presenter.handleUserClickWhenSelectMode(user);
        // Radio mode closes the screen only after a tap on a user who was not yet selected;
        // tapping one already selected leaves the screen open.
        if (radioMode && !selected && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void initAdapter(List items, Set<String> memberNames) {
        this.items = items;
        // The adapter gets the forbidden names plus the group's member names. forbiddenNames
        // itself stays unchanged, so onItemClick checks only the forbidden names.
        Set<String> excluded = new HashSet<>(forbiddenNames);
        if (memberNames != null) excluded.addAll(memberNames);
        adapter = new AddressBookAdapter(context, items, excluded);
        if (isPicker()) adapter.setMode(7);
        listView.setAdapter(adapter);
    }

    @Override
    public void notifyDataSetChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void fillData(String departmentKey, List<User> users) {
        addUsers(users);
    }

    @Override
    public void fillDataInSearchMode(String keyword, List<User> users) {
        addUsers(users);
        // If earlier rows are still in the list, addUsers has just reported status 2, so an empty
        // answer is forced to nothing-found for this keyword here.
        if (users == null || users.isEmpty()) setLoadStatus(3, keyword, 0);
    }

    private void addUsers(List<User> users) {
        if (users != null) {
            for (User u : users) {
                // Duplicates are found through List.contains, that is User.equals, so a user
                // already listed is not added again from a later page or a search.
                if (!items.contains(u)) items.add(u);
            }
        }
        notifyDataSetChanged();
        // The status depends on the whole list, not this batch: an empty page after earlier pages
        // still reports 2, with the total count.
        setLoadStatus(adapter.getCount() > 0 ? 2 : 3, keyword, 0);
    }

    @Override
    public void refreshViewAfterClickItem(int position, int selectedPosition) {
        notifyDataSetChanged();
    }

    /** 1 loading, 2 loaded so far, 3 nothing found (or the load failed). */
    @Override
    public void setLoadStatus(int status, String keyword, long departmentId) {
        if (footerView == null) return;
        if (status == 1) {
            footerView.setText(ResourceUtils.getString(context, app.im.R.string.contacts_loading));
        } else if (status == 2) {
            // For example, 60 rows shown against a total of 60 sets allLoaded, which stops
            // loadMore until the next search resets it.
            if (adapter != null && presenter != null && adapter.getCount() >= presenter.getTotalUserCount()) allLoaded = true;
            footerView.setText(ResourceUtils.getString(context, app.im.R.string.contacts_total_people, adapter == null ? 0 : adapter.getCount()));
        } else if (status == 3) {
            footerView.setText(TextUtils.isEmpty(keyword)
                    ? ResourceUtils.getString(context, app.im.R.string.contacts_nobody)
                    : ResourceUtils.getString(context, app.im.R.string.contacts_nobody_for, keyword));
        }
    }

    @Override
    public void setTotalUser(long total) {
        // Only an AddressBookActivity host is told the total, and its title is refreshed only
        // while its current index is 0.
        if (getActivity() instanceof AddressBookActivity) {
            AddressBookActivity host = (AddressBookActivity) getActivity();
            host.setmTotalUsers(total);
            if (host.getmCurrentIndex() == 0) host.setTitleByCurentFragment(0);
        }
    }

    @Override
    public void showQueryingDialog() {
        showPGDialog(null, ResourceUtils.getString(context, app.im.R.string.contacts_loading));
    }

    @Override
    public void dismissQueryingDialog() {
        dismissPGDialog();
    }

    @Override
    public void onDestroy() {
        // The presenter is null if onCreateView never ran, hence the check.
        if (presenter != null) presenter.destroy();
        super.onDestroy();
    }
}
