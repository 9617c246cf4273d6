/*
 * Joins activity access and lifecycle-bound Rx disposal with callbacks through which a presenter
 * reports an organization query's outcome or closes the picker.
 */
package contract;

import java.util.ArrayList;

import ak.im.module.OrganizationBean;
import ak.im.ui.activity.IBaseActivityProvider;
import base.AutoDisposeLifecycle;

/**
 * The organization picker as its presenter drives it.
 */
public interface OrgSelectView extends IBaseActivityProvider, AutoDisposeLifecycle {
    void finishActivity();

    void refreshViewAfterQueryFailed();

    void refreshViewAfterQuerySuccess(ArrayList<OrganizationBean> data);
}
