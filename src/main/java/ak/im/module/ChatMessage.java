package ak.im.module;

/**
 * A message of a chat.
 */
public class ChatMessage extends IMMessage {
}
