/*
 * Handles taps in the translate-language list shown by a BaseChatActivity. A tap takes the
 * LanItemData at that position, shows a waiting dialog and asks SessionManager to change the
 * session's translate config to the item's tag. The request is bound to the activity's lifecycle
 * through bindAutoDispose, and its result goes to TranslateConfigSubscriber. That subscriber uses
 * this listener's activity and dialog to finish the change.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.LanItemClick;
import ak.im.module.LanItemData;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.ResourceUtils;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

class TranslateLanClickListener implements LanItemClick {
    TranslateLanClickListener(BaseChatActivity activity, ArrayList items, Dialog dialog) {
        this.activity = activity;
        this.items = items;
        this.dialog = dialog;
    }

    final BaseChatActivity activity;
    final ArrayList items;
    final Dialog dialog;

    @NonNull
    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void onItemClick(int position) {
        // items is an untyped list, so an entry that is not LanItemData fails the cast; position
        // must also be within the list's range.
        LanItemData item = (LanItemData) items.get(position);
        activity.getIBaseActivity().showPGDialog(ResourceUtils.getString(activity, R.string.waiting));

        SessionManager.getInstance().changeSessionTranslateConfig(activity,activity.translateConfig,
                3,item.getTag())
                .as(activity.bindAutoDispose())
                .subscribe(new TranslateConfigSubscriber(this));
    }
}
