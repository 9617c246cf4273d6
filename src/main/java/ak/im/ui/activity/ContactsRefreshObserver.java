/*
 * Ends a pull-to-refresh of the organization data: on success or error it stops the fragment's
 * spinner, and on success it also calls refreshContacts, which posts an event only while that
 * fragment is resumed.
 */
package ak.im.ui.activity;

import ak.im.module.OrganizationBean;

import java.util.ArrayList;

import rx.RxObserver;

class ContactsRefreshObserver extends RxObserver<ArrayList<OrganizationBean>> {

    final ContactOrgArchFragment fragment;

    ContactsRefreshObserver(ContactOrgArchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        fragment.refreshLayout.setRefreshing(false);

    }
    @Override
    public void onNext(ArrayList<OrganizationBean> organizationBeans) {
        fragment.refreshLayout.setRefreshing(false);
        fragment.refreshContacts("manual-refresh");
    }

}
