package view;

import java.util.ArrayList;
import java.util.Map;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.ui.activity.IBaseActivity;

/**
 * The cloud vault's folder screen as its presenter drives it.
 */
public interface MiYunClassifyView {
    IBaseActivity getIBase();

    void refreshListView(ArrayList<AsimMiYunClassifyItem> list);

    /** The key is the space used, the value the total space. */
    void refreshMiyunCapacity(Map.Entry<Long, Long> capacityInfo);

    void refreshNameCheckTips(boolean nameValid, String msg);

    void showLoading(boolean showFlag);
}
