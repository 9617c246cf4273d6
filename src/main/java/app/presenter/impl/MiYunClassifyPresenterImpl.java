/*
 * Keeps the cloud vault's folders in step with the server for the folder screen. Each read or
 * change runs on an io thread through RxJava and returns its result to the main thread.
 * reloadClassifyItems fetches the whole directory list, rebuilds MessageManager's cache from it
 * and returns the cached list. create, delete and rename all go through change, which reloads
 * after the server call, so a successful change shows the server's list as it stands afterwards.
 * Subscriptions share one CompositeDisposable, which destory clears. checkNameValidity reads only
 * the cache, so it sees the names from the last reload.
 */
package app.presenter.impl;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import headerView.MiYunClassifyPresenter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import view.MiYunClassifyView;

/**
 * Lists, creates, renames and deletes the folders of the account's cloud vault on the server, keeps
 * them in MessageManager's cache and reads the vault's capacity, for the folder screen.
 */
public class MiYunClassifyPresenterImpl implements MiYunClassifyPresenter {
    private static final String TAG = "MiYunClassifyPresenterImpl";

    private final MiYunClassifyView view;
    /**
     * Holds every pending server call so they can be dropped together when the screen goes.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MiYunClassifyPresenterImpl(MiYunClassifyView view) {
        this.view = view;
    }

    /** Reads the folders from the server into the cache and shows them. */
    @Override
    public void queryMiyunClassify() {
        disposables.add(Observable.fromCallable(this::reloadClassifyItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    // showLoading(false) runs on both success and failure, so the spinner never
                    // stays up.
                    view.showLoading(false);
                    view.refreshListView(items);
                }, e -> {
                    Log.w(TAG, "query classify failed:" + e.getMessage());
                    view.showLoading(false);
                    view.getIBase().showToast(e.getMessage());
                }));
    }

    private ArrayList<AsimMiYunClassifyItem> reloadClassifyItems() {
        // The server is asked first. If the query throws, the old cache is left as it was.
        List<Garderex.MiyunDirectory> directories = MessageManager.getInstance().queryClassifyFromServer();
        // The cache is cleared and refilled from the full list, so deleted folders drop out and
        // nothing is duplicated.
        MessageManager.getInstance().clearClassifyItems();
        for (Garderex.MiyunDirectory d : directories) {
            MessageManager.getInstance().addOneClassifyItem(new AsimMiYunClassifyItem()
                    .setDirectoryId(d.getDirectoryId())
                    .setParentId(d.getParentDirectoryId())
                    .setName(d.getName())
                    .setCount(d.getCount()));
        }
        // The list returned is the cache itself after refilling, not a new list built here.
        return MessageManager.getInstance().getClassifyItemList();
    }

    /** Reads the space used and the space there is in the vault. */
    @Override
    public void queryMiyunCapacity() {
        User me = UserManager.getInstance().getUserMe();
        // Without a signed-in user no request is made and the view is not told.
        if (me == null) {
            return;
        }
        // The name is read on the calling thread before the work moves to io.
        String name = me.getName();
        disposables.add(Observable.fromCallable(() -> SyncManager.getSingleton().queryAkeyCloudCapacity(name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Map.Entry<Long, Long> capacity) -> view.refreshMiyunCapacity(capacity),
                        e -> Log.w(TAG, "query capacity failed:" + e.getMessage())));
    }

    @Override
    public void createMiyunClassify(String name) {
        change(() -> {
            // The reload runs only after the server call returns. A throwing call skips it and the
            // error branch shows the message.
            MessageManager.getInstance().createClassifyOnServer(name);
            return reloadClassifyItems();
        });
    }

    @Override
    public void deleteMiyunClassify(long id) {
        change(() -> {
            MessageManager.getInstance().deleteClassifyOnServer(id);
            return reloadClassifyItems();
        });
    }

    @Override
    public void modifyMiyunClassify(String newName, long id) {
        change(() -> {
            MessageManager.getInstance().renameClassifyOnServer(id, newName);
            return reloadClassifyItems();
        });
    }

    /** Runs a change on the server and shows the folders as they are after it, or why it failed. */
    private void change(java.util.concurrent.Callable<ArrayList<AsimMiYunClassifyItem>> work) {
        disposables.add(Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    view.showLoading(false);
                    view.refreshListView(items);
                }, e -> {
                    Log.w(TAG, "classify change failed:" + e.getMessage());
                    view.showLoading(false);
                    view.getIBase().showToast(e.getMessage());
                }));
    }

    /** A name another folder already has is refused; the screen has checked its form already. */
    @Override
    public void checkNameValidity(String name) {
        // Names must match exactly and case-sensitively. A null name matches nothing and is
        // reported as valid.
        for (AsimMiYunClassifyItem item : MessageManager.getInstance().getClassifyItemList()) {
            if (name != null && name.equals(item.getName())) {
                view.refreshNameCheckTips(true, view.getIBase().getContext().getString(app.im.R.string.miyun_classify_name_exists));
                return;
            }
        }
        view.refreshNameCheckTips(false, null);
    }

    @Override
    public void destory() {
        // clear disposes pending calls but leaves the container usable, so the presenter can still
        // start new calls afterwards.
        disposables.clear();
    }
}
