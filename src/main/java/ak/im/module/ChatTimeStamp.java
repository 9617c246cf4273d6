package ak.im.module;

/**
 * The time row shown between messages.
 */
public class ChatTimeStamp {
    public long timeStampLong;
}
