/*
 * Shows a chat message's list of articles as a vertical stack of child views: the first article
 * goes in a header-style child, and each later article goes in an inflated second-level item.
 * inflateArticles reuses existing children, trims extras and inflates missing ones. It tags this
 * view with the message and each child with its article, so the shared click and long-click
 * listeners can read which article was touched from the view. The listener fields are read when
 * inflateArticles runs, so they should be set first; setListener and clearListener later attach or
 * detach them on the children already present.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

public class ArticleMultiView extends LinearLayout {
	
	/**
	 * Shared by every article child and applied only in inflateArticles and setListener, so a new
	 * value reaches existing children only after one of those runs.
	 */
	private OnClickListener articleClickListener;
	private OnLongClickListener articleLongClickListener;
	
	public ArticleMultiView(Context context) {
		this(context, null);
	}
	
	/**
	 * Detaches both listeners and turns off clickability on each child; setListener reattaches
	 * them, and the Android listener setters switch clickability back on.
	 */
	public void clearListener() {
		final int count = getChildCount();
		View childView = null;
		for (int i = 0; i < count; i++) {
			childView = getChildAt(i);
			childView.setOnLongClickListener(null);
			childView.setLongClickable(false);
			childView.setOnClickListener(null);
			childView.setClickable(false);
		}
	}

	public void inflateArticles(ChatMessage message) {
		setTag(message);
		List articles = message.getArticlesInfo();
		// A null list leaves the children from the previous message in place, although this view's
		// tag already points at the new message.
		if (null == articles) {
			return;
		}
		final int size = articles.size();
		final int viewCount = getChildCount();
		if (viewCount > size) {
			// Removes trailing children from the end down to index size. With 4 children and 2
			// articles it removes indices 3 and 2, and the loop below reuses child 1 for
			// article 1.
			for (int i = viewCount - 1; i >= size; i--) {
				removeViewAt(i);
			}
		}
		final int rViewCount = getChildCount();
		// First Article View
		View firstArticleView = getChildAt(0);
		// Child 0 must already exist as the first-article layout; it is reused here, never
		// inflated.
		firstArticleView.setOnClickListener(articleClickListener);
		firstArticleView.setOnLongClickListener(articleLongClickListener);
		// These lookups search this whole view tree and return the first match, so these ids are
		// expected only in child 0's layout.
		TextView firstArticleTitle = (TextView) findViewById(R.id.tv_multi_title);
		ImageView firstArticleImg = (ImageView) findViewById(R.id.iv_multi_article_img);
		IMMessage.ArticleMsgInfo firstArticle = (IMMessage.ArticleMsgInfo) articles.get(0);
		firstArticleTitle.setText(firstArticle.articleTitle);
		// The article tag lets a listener recover the article from the clicked view.
		firstArticleView.setTag(firstArticle);
		GlideImageManager.getInstance().displayImage(firstArticle.articleImgKey,
				R.color.image_loading, firstArticleImg);
		
		// Second Level Article View
		Context context = getContext();
		LayoutInflater layoutInflater = null;
		IMMessage.ArticleMsgInfo simpleArticle = null;
		TextView simpleArticleTitle = null;
		ImageView simpleArticleImg = null;
		View simpleArticleView = null;
		for (int i = 1; i < size; i++) {
			simpleArticle = (IMMessage.ArticleMsgInfo) articles.get(i);
			// Children left after trimming are reused in order, and rViewCount counts them, so
			// only indices past it are inflated. For example, with 2 children and 4 articles,
			// child 1 is reused and items are inflated for articles 2 and 3.
			if (i < rViewCount) {
				simpleArticleView = getChildAt(i);
			} else {
				// The inflater is fetched once, only when the first new item is needed.
				if (layoutInflater == null) {
					layoutInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Inflated without a parent, so the XML root's layout attributes are not applied
				// and addView gives the item this layout's default params.
				simpleArticleView = layoutInflater.inflate(
						R.layout.second_level_article_item, null, false);
				addView(simpleArticleView);
			}
			simpleArticleView.setOnClickListener(articleClickListener);
			simpleArticleView.setOnLongClickListener(articleLongClickListener);
			simpleArticleTitle = (TextView) simpleArticleView.findViewById(R.id.tv_title);
			simpleArticleImg = (ImageView) simpleArticleView.findViewById(R.id.iv_article_img);
			simpleArticleTitle.setText(simpleArticle.articleTitle);
			GlideImageManager.getInstance().displayImage(simpleArticle.articleImgKey,
					R.color.image_loading, simpleArticleImg);
			simpleArticleView.setTag(simpleArticle);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setArticleClickListener(OnClickListener articleClickListener) {
		this.articleClickListener = articleClickListener;
	}

	public void setArticleLongClickListener(
			OnLongClickListener articleLongClickListener) {
		this.articleLongClickListener = articleLongClickListener;
	}

	public void setListener() {
		final int count = getChildCount();
		View childView = null;
		for (int i = 0; i < count; i++) {
			childView = getChildAt(i);
			childView.setOnLongClickListener(articleLongClickListener);
			childView.setOnClickListener(articleClickListener);
		}
	}

	public ArticleMultiView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArticleMultiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
