package app.im.modules.dlp;

import android.content.Context;

import java.util.List;

import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.adapter.BaseSelectableAdapterAbs;

/**
 * A page that offers a list of options to pick from, as its presenter drives it.
 */
public interface SelectableActivityView {
    Context getContext();

    IBaseActivity getBaseActivity();

    /** Which options the page offers. */
    String getSelectablePageType();

    void setTitleText(String titleText);

    /** Shows the options, in the mode, with the ones at these positions picked. */
    void initRadioRV(BaseSelectableAdapterAbs.SelectMode selectMode, List<String> itemList, List<Integer> selectedList);

    int getSingleResult();

    List<Integer> getMultiResult();
}
