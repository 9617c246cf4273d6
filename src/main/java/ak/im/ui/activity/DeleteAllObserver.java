/*
 * Handles the result of a delete-all request from BroadcastMessageActivity: any result reloads the
 * list silently, and completion or failure closes the popup.
 */
package ak.im.ui.activity;

import rx.RxObserver;

class DeleteAllObserver extends RxObserver<Boolean> {
    final BroadcastMessageActivity activity;

    DeleteAllObserver(BroadcastMessageActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onNext(Boolean deleted) {

        // The Boolean is ignored, so true and false both trigger the reload.
        activity.loadBroadcastMessages(false);
    }

    @Override
    public void onError(Throwable e) {
        activity.getIBaseActivity().dismissFullWindowDialog();
    }

    @Override
    public void onComplete() {
        activity.getIBaseActivity().dismissFullWindowDialog();
    }
}
