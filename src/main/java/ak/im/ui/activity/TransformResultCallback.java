/*
 * Turns the outcome of a transform started by MessageTransformSubscriber into feedback on the main
 * activity, posting toasts through runOnUiThread. A failure shows a failure toast; a success
 * either starts the task again or refreshes the session list and shows a success toast.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import callback.TransformCallback;

class TransformResultCallback implements TransformCallback {
    final MessageTransformSubscriber subscriber;

    TransformResultCallback(MessageTransformSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onFailed() {
        Log.debug("MainActivity", "lwxt onFailed");
        subscriber.activity.runOnUiThread(() -> showTransformFailed());
    }

    private void showTransformFailed() {
        subscriber.activity.getIBaseActivity().showToast(ResourceUtils.getString(subscriber.activity.context, R.string.transform_failed));
    }

    @Override
    public void onSuccess() {
        Log.debug("MainActivity", "lwxt onSuccess");
        // Retries count down: with retryCount 2 the activity recovers the task with 1, and the
        // toasts appear only once the count is 0 or less; recovery runs on the calling thread.
        if (subscriber.retryCount > 0) {
            subscriber.activity.recoverTransformTask(subscriber.jsonObject, subscriber.pendingMessages, subscriber.retryCount - 1);
            return;
        }
        subscriber.activity.runOnUiThread(() -> showTransformSuccess());
    }

    private void showTransformSuccess() {
        subscriber.activity.refreshSessionFragment("transform-check");
        subscriber.activity.getIBaseActivity().showToast(ResourceUtils.getString(subscriber.activity.context, R.string.new_transform_8));
    }
}
