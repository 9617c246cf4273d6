package ak.im.ui.view.intfer;

import java.util.ArrayList;

import ak.im.module.IMMessage;

/**
 * A channel's article list as its presenter fills it.
 */
public interface ArticleListView {
    /** Shows the first page; null or empty shows the empty state. */
    void initAdapter(ArrayList<IMMessage.ArticleMsgInfo> list);

    void addData(ArrayList<IMMessage.ArticleMsgInfo> articles);

    void notifyDataSetChanged();

    void setLoadStatus(int status);

    void showQueryingDialog();

    void dismissQueryingDialog();
}
