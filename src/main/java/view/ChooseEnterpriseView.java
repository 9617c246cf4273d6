/*
 * Declares the calls a presenter makes on the enterprise chooser: search input and hints, a query
 * dialog around a lookup, the lookup's success or failure, and showing or hiding the select and
 * server-info panels.
 */
package view;

import ak.im.module.EnterpriseInfo;
import ak.im.ui.activity.IBaseActivity;

/**
 * The enterprise (server) chooser as its presenter drives it.
 */
public interface ChooseEnterpriseView {
    IBaseActivity getIBase();

    void initView();

    void checkUpdate();

    void clearSearchInput();

    void hint(String hint);

    void showQueryDialog();

    void dismissQueryDialog();

    void queryEnterpriseSuccess(EnterpriseInfo info);

    void queryEnterpriseFail(String des);

    void displaySelectView();

    void hideSelectView();

    void displayServerInfoView(EnterpriseInfo info);

    void hideServerInfoView();

    void showTrialServer();

    void destroy();
}
