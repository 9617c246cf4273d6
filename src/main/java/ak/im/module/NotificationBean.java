package ak.im.module;

/**
 * A notification carried by a message.
 */
public class NotificationBean {
    private String notificationType;
    private String content_type;
    private String receiver;
    /** The id of the complaint (or other record) the notification is about. */
    private String id;
    /** The phone number first given with a complaint. */
    private String first_phone;
    /** What a complaint is about: "user" or "group". */
    private String target_type;

    public String getNotificationType() {
        return notificationType;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getId() {
        return id;
    }

    public String getFirst_phone() {
        return first_phone;
    }

    public String getTarget_type() {
        return target_type;
    }
}
