package hiboard;

/**
 * The intent actions the main screen shares with the board app: the board asks for and is sent
 * the unread count, sends its own unread count, and is opened.
 */
public final class HiBoardActions {
    /** The board asks for the unread message count. */
    public static final String UNREAD_REQUEST = "app.im.hiboard.action.UNREAD_REQUEST";
    /** The board's own unread count, in the "fc_unreadmsg" extra. */
    public static final String UNREAD_UPDATE = "app.im.hiboard.action.UNREAD_UPDATE";
    /** The app's unread message count, in the "unreadmsg" extra. */
    public static final String UNREAD_BROADCAST = "app.im.hiboard.action.UNREAD_BROADCAST";
    /** Opens the board at the page named by the "jumpType" extra. */
    public static final String OPEN_HIBOARD = "app.im.hiboard.action.OPEN";

    private HiBoardActions() {
    }
}
