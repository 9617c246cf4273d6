package rcvLanTextView;

import ak.im.module.ChatMessage;

/**
 * Takes a message that a receive task has read from a stanza.
 */
public interface MessageConsumer {
    void consume(ChatMessage message);
}
