package ak.im.module;

/**
 * A notification carried by a message.
 */
public class NotificationBean {
    private String notificationType;
    private String content_type;
    private String receiver;

    public String getNotificationType() {
        return notificationType;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getReceiver() {
        return receiver;
    }
}
