package ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ak.im.ui.activity.IBaseActivity;
import base.AutoDisposeLifecycle;

/**
 * The attachment manager as its presenter fills and updates it.
 */
public interface AttachFileManageView extends AutoDisposeLifecycle {
    IBaseActivity getIBase();

    /** Hands the list and the selection map that the adapter shows; both are kept and changed in place. */
    void initAdapter(List messages, HashMap selectedMessages);

    void notifyDataSetChanged();

    void setLoadStatus(int status, String keyword);

    void refreshViewAfterSelectItem(int position, int selectedCount);

    void refreshIsNeedSelect(boolean needSelect);

    void refreshViewAfterDeleteFiles();

    void refreshMiyunClassifyTitle(long count);

    void showLoading(boolean show);

    void showToast(int resId);

    void showToast(String text);

    /** Tells the rest of the app that these messages of target were deleted. */
    void sendBroadcast(String sessionType, String target, ArrayList<String> uniqueIds);
}
