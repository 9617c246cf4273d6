package iview;

import java.util.ArrayList;

import ak.im.module.ApplyItem;
import ak.im.ui.activity.IBaseActivityProvider;

/**
 * The account application query screen as its presenter drives it.
 */
public interface ApplyInfoView extends IBaseActivityProvider {
    void initView();

    String getPhone();

    String getID();

    void displayOperationView();

    void hideOperationView();

    void refreshUIAfterQuerySuccess(ArrayList<ApplyItem> applyItems);

    void refreshUIAfterQueryFailed();
}
