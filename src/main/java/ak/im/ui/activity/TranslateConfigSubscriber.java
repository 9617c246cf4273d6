/*
 * Finishes a language pick made through TranslateLanClickListener, reaching the activity and the
 * open dialog through that listener. On "success" the activity refreshes its translate language,
 * translateState goes back to 0 and the dialog closes. Any other status is toasted and the dialog
 * stays open for another pick. Errors toast a fixed failure string, and the progress dialog is
 * dismissed in every case.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import app.event.ToastEvents;

import rx.RxObserver;

class TranslateConfigSubscriber extends RxObserver<String> {

    final TranslateLanClickListener listener;

    TranslateConfigSubscriber(TranslateLanClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(String status) {
        listener.activity.getIBaseActivity().dismissPGDialog();
        if ("success".equals(status)) {
            listener.activity.refreshTranslateLanguage();
            // reset the translate state before closing the language dialog
            listener.activity.translateState = 0;
            listener.dialog.dismiss();
        } else {
           EventBusUtils.sendEvent(ToastEvents.newToastEvent(status));
        }
    }

    @Override
    public void onError(Throwable e) {
        listener.activity.getIBaseActivity().dismissPGDialog();
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(listener.activity, R.string.add_new_user_failure)));
    }
}
