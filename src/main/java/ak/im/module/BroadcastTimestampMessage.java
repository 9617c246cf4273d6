package ak.im.module;

/**
 * The time row shown above broadcast messages, built from a message builder.
 */
public class BroadcastTimestampMessage extends BroadcastBaseMessage {
    private ChatMessageBuilder builder;

    public BroadcastTimestampMessage(ChatMessageBuilder builder) {
        this.builder = builder;
        setTimestamp(builder.getTimestamp());
    }
}
