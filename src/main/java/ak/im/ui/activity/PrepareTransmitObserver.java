/*
 * Hands each chat message that an Rx stream emits to GardeRexUtils.prepareTransmitMsg, together
 * with the WebViewActivity supplied at construction.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.utils.GardeRexUtils;

import rx.RxObserver;

class PrepareTransmitObserver extends RxObserver<ChatMessage> {

    final WebViewActivity webViewActivity;

    PrepareTransmitObserver(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }


    @Override
    public void onNext(ChatMessage chatMessage) {
        GardeRexUtils.prepareTransmitMsg(chatMessage, webViewActivity);
    }
}
