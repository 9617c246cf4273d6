package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks its OnLoadListener for the next page when it comes to rest on its last row,
 * showing a loading footer until loadComplete() is called.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    /** Loads the next page; the list calls loadComplete() on itself when it is done. */
    public interface OnLoadListener {
        void onLoad();
    }

    private View footer;
    private OnLoadListener loadListener;
    private boolean loading;
    private int lastVisibleItem;
    private int totalItemCount;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        footer = LayoutInflater.from(context).inflate(app.im.R.layout.views_load_more_footer, this, false);
        footer.findViewById(app.im.R.id.views_load_more_layout).setVisibility(View.GONE);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setInterface(OnLoadListener listener) {
        this.loadListener = listener;
    }

    /** Hides the loading footer; the next rest on the last row loads again. */
    public void loadComplete() {
        loading = false;
        footer.findViewById(app.im.R.id.views_load_more_layout).setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && totalItemCount > 0
                && lastVisibleItem >= totalItemCount - 1 && loadListener != null) {
            loading = true;
            footer.findViewById(app.im.R.id.views_load_more_layout).setVisibility(View.VISIBLE);
            loadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        this.totalItemCount = totalItemCount;
    }
}
