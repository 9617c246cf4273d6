package ak.im.sdk.manager;

/**
 * The approvals waiting for this account: how many there are, for the counts the screens show.
 */
public class ApprovalManger {
    private static final ApprovalManger INSTANCE = new ApprovalManger();
    private volatile int listSize;

    /** The manager, under the name the approval presenter uses. */
    public static final class ApprovalManagerHolder {
        private ApprovalManagerHolder() {
        }

        public static ApprovalManger getInstance() {
            return INSTANCE;
        }
    }

    public static ApprovalManger getInstance() {
        return INSTANCE;
    }

    public int getListSize() {
        return listSize;
    }

    public void setListSize(int listSize) {
        this.listSize = Math.max(0, listSize);
    }
}
