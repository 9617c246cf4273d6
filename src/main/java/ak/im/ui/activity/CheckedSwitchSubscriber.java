/*
 * Handles the reply to toggling the second translate switch in BaseChatActivity. The progress
 * dialog is dismissed in every case, and a "success" status refreshes the translate items. Any
 * other status, or an error, turns secondSwitch back to !checked without firing its listener and
 * posts a toast. checked is the state the user switched to, so setting !checked undoes the toggle.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import app.event.ToastEvents;

import rx.RxObserver;

class CheckedSwitchSubscriber extends RxObserver<String> {

    final BaseChatActivity activity;
    final boolean checked;

    CheckedSwitchSubscriber(BaseChatActivity activity,boolean checked) {
        this.activity = activity;
        this.checked = checked;
    }

    @Override
    public void onNext(String status) {
        activity.getIBaseActivity().dismissPGDialog();
        String message;
        if ("success".equals(status)) {
            activity.refreshTranslateStatusItems();
        } else {
            activity.secondSwitch.setCheckedImmediatelyNoEvent( !checked);
            message = status;
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(message));
        }

    }

    @Override
    public void onError(Throwable e) {
        activity.getIBaseActivity().dismissPGDialog();
        activity.secondSwitch.setCheckedImmediatelyNoEvent(!checked);
        // Errors show a fixed failure string, not the exception's message.
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(activity, R.string.add_new_user_failure)));
    }
}
