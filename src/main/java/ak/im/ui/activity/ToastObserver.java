/*
 * Shows each string that an Rx stream emits as a toast through the WebViewActivity's base-activity
 * handle.
 */
package ak.im.ui.activity;

import rx.RxObserver;

class ToastObserver extends RxObserver<String> {
    final WebViewActivity webViewActivity;

    ToastObserver(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }


    @Override
    public void onNext(String s) {
        webViewActivity.getIBaseActivity().showToast(s);
    }
}
