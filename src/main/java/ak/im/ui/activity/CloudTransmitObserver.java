/*
 * Forwards each chat message that an Rx stream emits to GardeRexUtils.transmitToAKCloud, along
 * with the base-activity handle of the WebViewActivity given at construction.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.utils.GardeRexUtils;

import rx.RxObserver;

class CloudTransmitObserver extends RxObserver<ChatMessage> {

    final WebViewActivity webViewActivity;

    CloudTransmitObserver(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onNext(ChatMessage chatMessage) {
        GardeRexUtils.transmitToAKCloud(chatMessage, webViewActivity.getIBaseActivity());
    }
}
