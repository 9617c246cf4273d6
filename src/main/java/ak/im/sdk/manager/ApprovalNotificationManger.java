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

    /**
     * The stored approval notices, newest first: limit of them from offset on. Empty before the
     * account's database is open.
     */
    public io.reactivex.Observable<java.util.List<ak.im.module.ChatMessage>> queryApprovalNotificationListWithRx(int offset, int limit) {
        return io.reactivex.Observable.fromCallable(() -> {
            ak.db.DataBaseHelper db = MessageManager.getInstance().db();
            if (db == null) return new java.util.ArrayList<ak.im.module.ChatMessage>();
            return db.queryForList((c, i) -> MessageManager.readRow(c),
                    "SELECT * FROM im_message WHERE with_jid=? AND hidden=0 ORDER BY timestamp DESC, _id DESC LIMIT ? OFFSET ?",
                    new String[]{getApprovalNotificationWith(), Integer.toString(limit), Integer.toString(offset)});
        });
    }
}
