package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView that sends the same extra HTTP headers (an access token, say) with every page it
 * loads by URL.
 */
public class HeaderWebView extends WebView {
    private final Map<String, String> headers = new HashMap<>();

    public HeaderWebView(Context context) {
        super(context);
    }

    public HeaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds or replaces a header; a null value removes it. */
    public void addHttpHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (headers.isEmpty()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, new HashMap<>(headers));
        }
    }
}
