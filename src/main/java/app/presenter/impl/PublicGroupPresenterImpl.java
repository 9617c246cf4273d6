/*
 * Searches public groups by keyword and pages the results into a group list that is handed to the
 * view once, at construction. queryPublicGroup fetches page 1 and replaces the list; loadNextPage
 * appends more pages until the list size reaches the server's total. Both run a blocking
 * GroupManager call on the io scheduler and handle results on the main thread. They share one
 * loading flag and one currentRequest observer, so only one request runs at a time.
 */
package app.presenter.impl;

import ak.im.module.Group;
import ak.im.module.PublicGroupInfo;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.Log;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import contract.PublicGroupView;

import java.util.ArrayList;
import java.util.List;

import contract.GroupQueryPresenter;

import rx.RxObserver;

public class PublicGroupPresenterImpl implements GroupQueryPresenter {

    private final PublicGroupView view;
    /**
     * Set by queryPublicGroup and read on the io thread by both page loaders.
     */
    private String keyword;
    private String TAG = "IPublicGroupPresenterImpl";
    private boolean loading;
    /**
     * Total from the last keyword query; loadNextPage stops once groups holds this many.
     */
    private long totalCount;
    private RxObserver currentRequest;
    /**
     * The same list is given to the view's adapter; this presenter clears and appends to it, then
     * notifies the view.
     */
    private List<Group> groups;
    private final int pageSize = 20;

    public PublicGroupPresenterImpl(PublicGroupView view) {
        this.view = view;
        groups = new ArrayList<>();
        initData();
    }


    private void initData() {
        this.view.initAdapter(this.groups);
    }

    private void queryGroupsPage(ObservableEmitter queryEmiter) {

        // The second argument is groups.size() + 1, the current list length plus one: with 20
        // groups loaded it passes 21. Unlike queryPublicGroupPage, a null result goes to onNext,
        // and RxJava 2 turns that into an error.
        PublicGroupInfo result = GroupManager.getInstance().queryPublicGroup(keyword, groups.size() + 1, pageSize, true);
        queryEmiter.onNext(result);
        queryEmiter.onComplete();

    }

    private void queryPublicGroupPage(ObservableEmitter emitter) {

        PublicGroupInfo publicGroupInfo = GroupManager.getInstance().queryPublicGroup(keyword, 1, pageSize, true);
        // A null result is skipped, so the observer only sees onComplete and the list is left
        // unchanged.
        if (publicGroupInfo != null) emitter.onNext(publicGroupInfo);
        emitter.onComplete();
    }

    @Override
    public void cancelQuery() {
        if (currentRequest != null) {
            currentRequest.dispose();
            // Disposing stops the callbacks, so loading is reset here to let the next query start.
            loading = false;
        }
    }

    @Override
    public void destroy() {
        // Leaves loading unchanged, unlike cancelQuery.
        if (currentRequest != null) {
            currentRequest.dispose();
        }
    }

    @Override
    public void loadNextPage() {
        Log.i(TAG, "total count:" + this.totalCount + ",groups size:" + this.groups.size());
        // With totalCount 45 and 40 groups loaded, another page is fetched; at 45 the view gets
        // status 2 and no request is made. Before any query totalCount is 0, so this returns at
        // once.
        if (this.totalCount <= this.groups.size()) {
            Log.w(TAG, "load all public-group do not need load more");
            view.setLoadStatus(2, null);
            return;
        }
        if (this.loading) {
            Log.w(TAG, "loading next page public-group");
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        if (currentRequest != null) {
            currentRequest.dispose();
        }
        currentRequest = new RxObserver<PublicGroupInfo>() {
            @Override
            public void onComplete() {
                view.dismissQueringDialog();
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.dismissQueringDialog();
            }

            @Override
            public void onNext(PublicGroupInfo addressBookInfo) {
                loading = false;
                view.dismissQueringDialog();
                if(addressBookInfo == null){
                    Log.w(TAG, "query result is empty");
                    return;
                }
                List<Group> groups = addressBookInfo.mGroups;
                if (groups == null) {
                    Log.w(TAG, "groups is null");
                    return;
                }
                // Appends the page, so the next call passes a larger list size to queryGroupsPage.
                PublicGroupPresenterImpl.this.groups.addAll(groups);
                view.notifyDataSetChanged();
            }
        };
        Observable.create(emitter -> queryGroupsPage(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentRequest);
    }

    @Override
    public void queryPublicGroup(String keyword, boolean showDialog) {
        if (showDialog) {
            // The dialog is shown before the loading check, so a dropped call still shows it until
            // the pending request's callbacks dismiss it.
            this.view.showQueringDialog();
        }

        if (this.loading) {
            Log.w(TAG, "loading public group");
            return;
        }
        this.loading = true;
        view.setLoadStatus(1, null);
        if (currentRequest != null) {
            currentRequest.dispose();
        }
        // Stored before subscribing because the io-thread loader reads the field.
        this.keyword = keyword;
        this.currentRequest = new RxObserver<PublicGroupInfo>() {
            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueringDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueringDialog();
                loading = false;
            }

            @Override
            public void onNext(PublicGroupInfo publicGroupInfo) {
                loading = false;
                view.dismissQueringDialog();
                if (publicGroupInfo == null) {
                    Log.w(TAG, "query result is empty");
                    return;
                }
                totalCount = publicGroupInfo.mTotalCount;
                view.setTotalUser(totalCount);

                List<Group> result = publicGroupInfo.mGroups;
                Log.i(TAG, "query public-group result.total count:" + publicGroupInfo.mTotalCount + ",groups size:" + (result == null ? 0 : result.size()));
                // The list is cleared before the null check, so a result without groups leaves it
                // empty.
                groups.clear();

                if (result == null) {
                    Log.w(TAG, "groups is null");
                    return;
                }
                // An empty result gives status 3 with the keyword when one was given, and status 4
                // otherwise.
                if (result.size() == 0) {
                    view.notifyDataSetChanged();
                    if (!TextUtils.isEmpty(PublicGroupPresenterImpl.this.keyword)) {
                        view.setLoadStatus(3, PublicGroupPresenterImpl.this.keyword);
                    } else {
                        view.setLoadStatus(4, null);
                    }
                    return;
                }
                groups.addAll(result);
                view.notifyDataSetChanged();
                // Status 2 is set when the first page already holds every group, for example 12
                // results with a total of 12.
                if (result.size() == totalCount) {
                    view.setLoadStatus(2, null);
                }
            }
        };
        Observable.create(emitter -> queryPublicGroupPage(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this.currentRequest);

    }
}
