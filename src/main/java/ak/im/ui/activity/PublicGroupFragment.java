/*
 * Shows a searchable, paged list of public groups and hands every query and page load to a
 * presenter, which calls back through the view methods here. onCreateView captures the host
 * activity, inflates the layout and runs initViews, which wires search input, scroll paging and
 * creates the presenter. The presenter then drives initAdapter, notifyDataSetChanged,
 * setLoadStatus and the progress dialog, while a tapped group either opens its chat or a preview
 * screen. onDestroy disposes the text-change subscription and destroys the presenter.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import im.ui.view.ProgressDialog;
import im.ui.view.PublicGroupAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.AutoSizeUtils;
import app.presenter.impl.PublicGroupPresenterImpl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import contract.PublicGroupView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import contract.GroupQueryPresenter;

public class PublicGroupFragment extends BaseFragment implements PublicGroupView {

    private View rootView;

    private ListView listView = null;
    private EditText searchEditText;
    private TextView footerView;
    private ProgressDialog progressDialog;
    private PublicGroupAdapter adapter;
    private Context activityContext;
    private Activity activity;
    private GroupQueryPresenter presenter;
    private Consumer searchConsumer;
    /**
     * Subscription to debounced text changes; it is held so onDestroy can dispose it and stop
     * queries after the view is gone.
     */
    private Disposable searchDisposable;
    /**
     * One-entry map, keyed by the group's simple name hash, passed to GroupManager before leaving
     * this screen.
     */
    private SparseArray tempGroups;

    private void initViews(View v) {
        listView = (ListView) v.findViewById(R.id.address_book_listview);
        searchEditText = (EditText) v.findViewById(R.id.search_enterprise_address_book);
        // Reads activityContext, so onCreateView must assign it before calling initViews.
        searchEditText.setHint(ResourceUtils.getString(activityContext, R.string.search_public_group_hint));
        // Search when the enter key is pressed
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String searchKey = searchEditText.getText().toString().trim();
                    Log.w("PublicGroupFragment", "search key:" + searchKey);
                    // Enter only searches with a trimmed key of at least two characters; the
                    // debounced watcher below may issue the same query for the same text.
                    if (!TextUtils.isEmpty(searchKey)&&searchKey.length()>=2) {
                        presenter.queryPublicGroup(searchKey, false);
                    }
                }
                // Returning false lets the key event continue to the EditText's default handling.
                return false;
            }
        });
        // An empty key reloads the full list, keys shorter than two characters are ignored
        searchConsumer = new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                String searKey = null;
                if (charSequence != null) {
                    searKey = charSequence.toString().trim();
                }
                // For example "ab" queries by key, "a" does nothing, and "" or only spaces query
                // with null to reload the unfiltered list.
                if (!TextUtils.isEmpty(searKey) && searKey.length() >= 2) {
                    presenter.queryPublicGroup(searKey, false);
                } else if (TextUtils.isEmpty(searKey)) {
                    presenter.queryPublicGroup(null, false);
                }
            }
        };
        // Text changes are debounced by 200 ms, so typing fast sends one query per pause.
        // RxTextView also emits the current text on subscribe; that first empty value reaches the
        // consumer after the delay, by which time presenter is assigned below, and triggers the
        // initial full load.
        searchDisposable = RxTextView.textChanges(searchEditText).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(searchConsumer);
        // Load the next page once the list is scrolled to its end
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // ListView counts its footer, so this fires when the footer row is the last
                    // visible one after scrolling stops.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        presenter.loadNextPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        presenter = new PublicGroupPresenterImpl(this);
    }

    private void onGroupItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("PublicGroupFragment", "click this view");
        // The adapter stores the Group in the row view's tag under this key; rows without one,
        // such as the footer, are ignored.
        Object g = view.getTag(PublicGroupAdapter.viewTagKey.hashCode());
        if (g instanceof Group) {
            Group group = (Group) g;
            tempGroups = new SparseArray(1);
            tempGroups.put(group.getSimpleName().hashCode(), group);
            GroupManager.getInstance().setmTempGroups(tempGroups);
            // Membership of the current user by group name decides the target: members go straight
            // to the group chat, others get GroupPreviewActivity with the simple name.
            boolean isAdmin = GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), group.getName());
            if (isAdmin) {
                GardeRexUtils.startChatActivity(getActivity(), group.getName(), null, "group", null);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, GroupPreviewActivity.class);
                intent.putExtra("aim_group", group.getSimpleName());
                startActivity(intent);
            }

        }
    }

    private void onQueryCancel(DialogInterface dialog) {
        Log.i("PublicGroupFragment", "cancel querying public group.");
        // Closing the progress dialog also stops the presenter's running query.
        presenter.cancelQuery();
    }


    @Override
    public void dismissQueringDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void initAdapter(List<Group> list) {
        // The adapter is built once; on later calls the passed list is not used and the existing
        // adapter stays attached.
        if (adapter == null)
            adapter = new PublicGroupAdapter(activity, list);
        if (listView.getAdapter() == null)
            listView.setAdapter(adapter);
        // Reassigned on every call, replacing the earlier listener with an identical one.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onGroupItemClick(parent, view, position, id);
        });
    }

    @Override
    public void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        // The footer is inflated lazily and added only once; the false flag makes it
        // non-selectable so taps on it don't act as group clicks.
        if (listView.getFooterViewsCount() == 0) {
            if (footerView == null)
                footerView = (TextView) LayoutInflater.from(activity).inflate(R.layout.bottom_loading_txt, listView, false);
            listView.addFooterView(footerView, null, false);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both fields are set before initViews, which needs the context for the hint and the
        // activity for later adapter and intents.
        activity = getActivity();
        activityContext = getActivity();
        rootView = inflater.inflate(R.layout.fragment_address_book, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchDisposable != null) {
            // Disposing first stops any pending debounced query from reaching the presenter after
            // it is destroyed.
            searchDisposable.dispose();
        }
        presenter.destroy();
        if (searchConsumer != null) {
            searchConsumer = null;
        }
    }

    // state: 1 loading, 2 loaded, 3 nothing found, 4 finished
    @Override
    public void setLoadStatus(int state, String txt) {
        // States 1 to 3 do nothing until notifyDataSetChanged has created the footer; txt is only
        // used by state 3.
        if (state == 1) {
            if (footerView != null)
                footerView.setText(ResourceUtils.getString(activityContext, R.string.loading));
        } else if (state == 2) {
            if (footerView != null)
                footerView.setText(String.format(ResourceUtils.getString(activityContext, R.string.total_x_groups), adapter.getCount()));
        } else if (state == 3) {
            if (footerView != null) {
                // Empty txt gives the plain no-result text; otherwise txt is filled into the
                // message naming the search key.
                if (TextUtils.isEmpty(txt))
                    footerView.setText(ResourceUtils.getString(activityContext, R.string.nothing_group1));
                else
                    footerView.setText(String.format(ResourceUtils.getString(activityContext, R.string.nothing_group2), txt));
            }
        } else if (state == 4) {
            footerView.setText(ResourceUtils.getString(getContext(), R.string.load_complete));
            FragmentActivity hostActivity = getActivity();
            // Throws NullPointerException if the fragment is no longer attached when the final
            // page status arrives.
            Objects.requireNonNull(hostActivity);
            footerView.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.white));
        }
    }

    @Override
    public void setTotalUser(long total) {
        AddressBookActivity aba = (AddressBookActivity) getActivity();
        if (aba != null) {
            // The total is stored on the host, but the title is refreshed only while the host's
            // current index is 1.
            aba.setmTotalGroups(total);
            if (aba.getmCurrentIndex() == 1)
                aba.setTitleByCurentFragment(1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void showQueringDialog() {
        if (activity == null) {
            Log.w("PublicGroupFragment", "host activity is null");
            return;
        }
        // The dialog and its cancel listener are created once and reused for later queries.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setOnCancelListener(dialog -> {
                onQueryCancel(dialog);
            });
            progressDialog.setTitle(ResourceUtils.getString(activityContext, R.string.querying_pls_wait));
        }
        // Auto-sizing is cancelled on the host activity before the dialog is shown.
        if (getActivity() != null)
            AutoSizeUtils.cancelAutoSize(getActivity());
        progressDialog.show();
    }
}
