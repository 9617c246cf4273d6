/*
 * Shows a channel's articles as title rows, always followed by one footer row. Pages are appended
 * with addData, or the whole list is replaced with refreshData. A separate load status, set
 * through notifyLoadStatusChanged, chooses the footer's text and redraws only the footer. Both row
 * kinds share one holder type, which is told which text view to find.
 */
package im.ui.view;

import ak.im.module.IMMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles of a channel, one title per row, followed by a footer row that shows the load
 * status (1 loading, 2 all loaded, anything else nothing). A tap goes to the click listener with
 * the row tagged with its ArticleMsgInfo.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private final Context context;
    private final List<IMMessage.ArticleMsgInfo> articles = new ArrayList<>();
    private View.OnClickListener clickListener;
    /**
     * Starts at -1, so the footer is blank until a status arrives.
     */
    private int loadStatus = -1;

    public ArticleAdapter(Context context, List<IMMessage.ArticleMsgInfo> articles) {
        this.context = context;
        if (articles != null) {
            this.articles.addAll(articles);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void refreshData(List<IMMessage.ArticleMsgInfo> list) {
        articles.clear();
        if (list != null) {
            articles.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends the next page. */
    public void addData(List<IMMessage.ArticleMsgInfo> more) {
        if (more == null || more.isEmpty()) {
            return;
        }
        int start = articles.size();
        articles.addAll(more);
        // New rows go in at the old footer position, which moves the footer down. With 10
        // articles, a page of 5 fills positions 10 to 14 and the footer moves to 15.
        notifyItemRangeInserted(start, more.size());
    }

    public void notifyLoadStatusChanged(int loadStatus) {
        this.loadStatus = loadStatus;
        // The footer is always the last row, so only it is redrawn.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // The footer is counted even with no articles, so an empty list still has one row.
        return articles.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == articles.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_FOOTER) {
            // The footer and the article rows differ only in layout and in the id of their text
            // view.
            return new TextHolder(inflater.inflate(app.im.R.layout.views_list_footer, parent, false), app.im.R.id.views_footer_text);
        }
        return new TextHolder(inflater.inflate(app.im.R.layout.views_article_item, parent, false), app.im.R.id.views_article_title);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView text = ((TextHolder) holder).text;
        if (getItemViewType(position) == TYPE_FOOTER) {
            if (loadStatus == 1) {
                text.setText(app.im.R.string.views_loading_more);
            } else if (loadStatus == 2) {
                text.setText(app.im.R.string.views_load_complete);
            } else {
                text.setText("");
            }
            return;
        }
        IMMessage.ArticleMsgInfo article = articles.get(position);
        text.setText(article.articleTitle);
        holder.itemView.setTag(article);
        holder.itemView.setOnClickListener(clickListener);
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(@NonNull View itemView, int textId) {
            super(itemView);
            text = itemView.findViewById(textId);
        }
    }
}
