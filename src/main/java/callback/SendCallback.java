package callback;

import ak.im.module.ChatMessage;
import event.SendResult;

/**
 * Follows the sending of messages. Senders report the result and the upload progress of each
 * message; a screen that broadcasts messages is also told when a send went through and when an
 * image must be previewed before it may go out. Each part has a do-nothing default, so a listener
 * overrides only what it shows.
 */
public interface SendCallback {
    /** The send of message ended; result is the server's refusal, or null. */
    default void onSentResult(ChatMessage message, SendResult result) {
    }

    default void onProgress(long current, long total, ChatMessage message) {
    }

    default void refreshUIAfterSendSuccess() {
    }

    /** Shows the anti-screenshot preview of an image before it is sent. */
    default void intentToNoShotPreview(ChatMessage message) {
    }
}
