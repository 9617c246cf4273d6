package ak.im.module;

import android.content.Context;

/**
 * What a language list tells its host: the context, and which row was clicked.
 */
public interface LanItemClick {
    Context getContext();

    void onItemClick(int position);
}
