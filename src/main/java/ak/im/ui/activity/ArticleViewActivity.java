package ak.im.ui.activity;

import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;

import android.os.Bundle;
import android.widget.TextView;

/** One article of a channel: its title and its picture, which is all that an article holds. */
public class ArticleViewActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_article_view);
        IMMessage.ArticleMsgInfo info = getIntent().getParcelableExtra("article_info");
        ((TextView) findViewById(app.im.R.id.article_view_title)).setText(info.articleTitle);
        GlideImageManager.getInstance().displayImage(info.articleImgKey, findViewById(app.im.R.id.article_view_img));
    }
}
