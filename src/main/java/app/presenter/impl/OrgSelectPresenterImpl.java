/*
 * Lets the user walk down an organization tree one level at a time and back up again. queryOrgs
 * records the level being shown in currentOrg and loads it. With null it fetches the whole list
 * from the server and shows only the root entries (parent id "0"); otherwise it loads that
 * organization's children from local data. Results and failures go back through OrgSelectView
 * callbacks on the main thread. handleBack and handleOrgBack read currentOrg to decide whether to
 * leave, go up one level or jump to the root.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import presenter.OrgSelectPresenter;

import rx.RxObserver;

import contract.OrgSelectView;

public class OrgSelectPresenterImpl extends BasePresenterImpl implements OrgSelectPresenter {
    private OrgSelectView view;
    private Context context;
    /**
     * The organization whose children are shown; null means the root list loaded from the server.
     */
    private OrganizationBean currentOrg;
    private String tag = "IOrgSelectPresenterImpl";

    public OrgSelectPresenterImpl(OrgSelectView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public OrganizationBean getCurrentOrg() {
        return currentOrg;
    }

    @Override
    public void handleBack() {
        // "0" is the id of the root organization
        if(currentOrg == null || "0".equals(currentOrg.getmId())){
            view.finishActivity();
        }else {
            // Goes up one level by loading the parent's children. If the parent lookup yields
            // null, queryOrgs treats it as the root and reloads from the server.
            OrganizationBean org = EnterpriseManager.getInstance().getOrganizationById(currentOrg.getmParentId());
            queryOrgs(org);
        }
    }

    @Override
    public void handleOrgBack() {
        // Unlike handleBack, being at the root only shows a toast. From any other level it jumps
        // straight to the root list.
        if(currentOrg == null || "0".equals(currentOrg.getmId())){
            view.getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.had_in_root_dir));
        }else {
            queryOrgs(null);
        }
    }

    @Override
    public ArrayList<OrganizationBean> queryOrgs(OrganizationBean orgBean) {
        view.getIBaseActivity().showPGDialog(R.string.querying_pls_wait);
        // Set before the query so that onNext can tell a root load (null) from a child load.
        currentOrg = orgBean;
        Observable<ArrayList<OrganizationBean>> ob;
        if(orgBean == null){
            ob = EnterpriseManager.getInstance().queryOrganizationFromServer();
        }else {
            ob = EnterpriseManager.getInstance().queryOrganizationFromLocal(currentOrg.getmId());
        }
        // as(view.bindAutoDispose()) ties the subscription to the view's lifecycle, so callbacks
        // stop once the view disposes it.
        if(ob!=null) ob.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(view.bindAutoDispose())
                .subscribe(new RxObserver<ArrayList<OrganizationBean>>() {
                    @Override
                    public void onError(Throwable e) {
                        if(e!=null)
                            e.printStackTrace();
                        view.refreshViewAfterQueryFailed();
                        Log.w(tag, "query error");
                    }

                    @Override
                    public void onComplete() {
                        Log.i(tag, "query over");
                    }

                    @Override
                    public void onNext(ArrayList<OrganizationBean> strings) {
                        if (strings != null) {
                            if(currentOrg == null){
                                // The full server list is handed to EnterpriseManager before
                                // filtering, and only entries whose parent id is "0" reach the
                                // view.
                                EnterpriseManager.getInstance().inflateOrganizationData(strings, false);
                                ArrayList<OrganizationBean> rootOrganization = new ArrayList<>();
                                for(OrganizationBean m: strings)
                                    if("0".equals(m.getmParentId()))rootOrganization.add(m);
                                view.refreshViewAfterQuerySuccess(rootOrganization);
                            }else {
                                view.refreshViewAfterQuerySuccess(strings);
                            }
                        }
                    }
                });
        // Always returns null; the list reaches callers through refreshViewAfterQuerySuccess.
        return null;
    }

    @Override
    public void destroy() {
        // Closes the querying dialog that queryOrgs opens.
        view.getIBaseActivity().dismissPGDialog();
    }
}
