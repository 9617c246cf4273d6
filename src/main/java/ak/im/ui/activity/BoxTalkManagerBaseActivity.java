/*
 * Provides the same id-to-view cache as the other box talk screens on top of SwipeBackActivity,
 * but sets no content view of its own in onCreate.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BoxTalkManagerBaseActivity extends SwipeBackActivity {
    public Map viewCache;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
    }

    @Nullable
    public View _$_findCachedViewById(int id) {
        View view = (View)this.viewCache.get(id);
        // Nothing is found until a content view has been set, and absent views are not cached, so
        // they are retried on each call.
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                this.viewCache.put(id, view);
                return view;
            } else {
                return null;
            }
        } else {
            return view;
        }

    }

    public void _$_clearFindViewByIdCache() {
        this.viewCache.clear();
    }

    public BoxTalkManagerBaseActivity() {
        super();
        this.viewCache = new LinkedHashMap();
    }
}
