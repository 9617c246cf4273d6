/*
 * Chooses a URL. A non-empty "url" extra is used as given. Otherwise the three purpose constants
 * pick the flavor's agreement address, the flavor's privacy address, or the server's
 * introduce.html, each with a fixed title. Any other non-empty purpose is taken as a page name on
 * the app server and gets no title. With no URL, the screen closes. A WebViewClient fills the
 * title from the loaded page only when no title was set.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AppConfigManager;
import flavor.BuildFlavor;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows one of the app server's web pages. The "purpose" extra names it: the user agreement
 * ("62c151646774c20e"), the privacy policy ("234fr56gce5gc5t5"), the introduction to the app
 * ("0a9605c6e4f5d5b4"), or else the page of that name; a "url" extra is shown as it is.
 */
public class WebViewActivity extends SwipeBackActivity {
    public static final String PURPOSE_USER_AGREEMENT = "62c151646774c20e";
    public static final String PURPOSE_PRIVACY = "234fr56gce5gc5t5";
    public static final String PURPOSE_INTRODUCE = "0a9605c6e4f5d5b4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_web_view);
        TextView title = findViewById(app.im.R.id.web_view_title);
        String url = getIntent().getStringExtra("url");
        String purpose = getIntent().getStringExtra("purpose");
        // An explicit url skips the purpose lookup entirely, so its title is left to
        // onPageFinished.
        if (TextUtils.isEmpty(url)) {
            if (PURPOSE_USER_AGREEMENT.equals(purpose)) {
                url = BuildFlavor.getDefaultUserAgreement();
                title.setText(app.im.R.string.web_view_user_agreement);
            } else if (PURPOSE_PRIVACY.equals(purpose)) {
                url = BuildFlavor.getDefaultPrivacy();
                title.setText(app.im.R.string.web_view_privacy);
            } else if (PURPOSE_INTRODUCE.equals(purpose)) {
                url = AppConfigManager.getInstance().webPage("introduce.html");
                title.setText(app.im.R.string.web_view_introduce);
            } else if (!TextUtils.isEmpty(purpose)) {
                // For example, purpose "help.html" loads whatever webPage returns for that page
                // name, and the title waits for the page.
                url = AppConfigManager.getInstance().webPage(purpose);
            }
        }
        // Covers a null or empty purpose with no url, and agreement, privacy or page lookups that
        // come back empty.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        WebView web = findViewById(app.im.R.id.web_view);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                // Only an empty title is filled in, so the fixed titles set above are never
                // replaced.
                if (TextUtils.isEmpty(title.getText()) && !TextUtils.isEmpty(view.getTitle())) {
                    title.setText(view.getTitle());
                }
            }
        });
        web.loadUrl(url);
    }
}
