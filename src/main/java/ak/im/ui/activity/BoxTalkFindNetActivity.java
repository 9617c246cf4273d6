/*
 * Shows a fixed layout with no title bar and keeps a per-instance cache of views looked up by id.
 */
package ak.im.ui.activity;

import app.im.R;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class BoxTalkFindNetActivity extends SwipeBackActivity {
    /**
     * Keys are boxed view ids and values are the views found for them; the map is created in the
     * constructor and filled lazily.
     */
    public Map viewCache;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_box_talk_activited);
    }

    public BoxTalkFindNetActivity() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    @Nullable
    public View _$_findCachedViewById(int id) {
        View view = (View) this.viewCache.get(id);
        // A miss falls back to findViewById, and only non-null results are cached, so an id that
        // is not in the layout is looked up again on every call.
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                this.viewCache.put(id, view);
                return view;
            }

            return null;
        } else {
            return view;
        }
    }

    public void _$_clearFindViewByIdCache() {
        this.viewCache.clear();
    }
}
