package presenter;

import java.util.ArrayList;

import ak.im.module.OrganizationBean;

/**
 * Walks the organization tree for the organization picker; a null organization is the root.
 */
public interface OrgSelectPresenter {
    OrganizationBean getCurrentOrg();

    ArrayList<OrganizationBean> queryOrgs(OrganizationBean orgBean);

    void handleBack();

    void handleOrgBack();

    void destroy();
}
