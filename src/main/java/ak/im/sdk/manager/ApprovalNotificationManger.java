package ak.im.sdk.manager;

import ak.im.utils.GardeRexUtils;

/**
 * The approval notices: they come as messages from the server's workflow notifier.
 */
public class ApprovalNotificationManger {
    private static final ApprovalNotificationManger INSTANCE = new ApprovalNotificationManger();
    /** The account that sends the workflow's notices. */
    public static final String NOTIFIER = "notification_workflow";

    public static ApprovalNotificationManger getInstance() {
        return INSTANCE;
    }

    /** The JID the approval notices come from; their session is the one with it. */
    public String getApprovalNotificationWith() {
        return GardeRexUtils.jidOfName(NOTIFIER);
    }
}
