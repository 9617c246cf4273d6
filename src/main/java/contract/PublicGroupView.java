package contract;

import java.util.List;

import ak.im.module.Group;

/**
 * The public group list as its presenter fills it.
 */
public interface PublicGroupView {
    void initAdapter(List<Group> list);

    void notifyDataSetChanged();

    void setLoadStatus(int state, String text);

    void setTotalUser(long total);

    void showQueringDialog();

    void dismissQueringDialog();
}
