package chatview;

import android.content.Context;

import contract.BaseView;
import im.ui.view.ChatAdapter;

/**
 * A screen that holds a chat message list, which download handlers update.
 */
public interface AdapterContainer extends BaseView {
    Context getContext();

    /** The adapter of the message list, or null before it is bound. */
    ChatAdapter getAdapter();
}
