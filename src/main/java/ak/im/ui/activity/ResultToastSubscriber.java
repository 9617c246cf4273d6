/*
 * Reports the outcome of a translate-setting request on BaseChatActivity. The progress dialog is
 * always dismissed, a "success" status refreshes the translate items, and any other status is
 * toasted as text. Errors toast a fixed failure string instead. Unlike the switch subscribers, it
 * restores no switch state.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import app.event.ToastEvents;

import rx.RxObserver;

class ResultToastSubscriber extends RxObserver<String> {

    final BaseChatActivity activity;

    ResultToastSubscriber(BaseChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Throwable e) {
        activity.getIBaseActivity().dismissPGDialog();
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(activity, R.string.add_new_user_failure)));
    }

    @Override
    public void onNext(String status) {
        activity.getIBaseActivity().dismissPGDialog();
        String message;
        if ("success".equals(status)) {
            activity.refreshTranslateStatusItems();
        } else {
            message = status;
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(message));
        }
    }
}
