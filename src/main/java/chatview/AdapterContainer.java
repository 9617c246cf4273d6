package chatview;

import android.content.Context;

import contract.BaseView;

/**
 * A screen that holds a chat message list, which download handlers update.
 */
public interface AdapterContainer extends BaseView {
    Context getContext();
}
