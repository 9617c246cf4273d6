package ak.im.module;

/**
 * The details of one approval.
 */
public class ApprovalDetailsBean {
    /** The approval's workflow and its operation records. */
    public static class WorkflowBean {
        /** One operation recorded on the approval. */
        public static class OpRecordBean {
        }
    }
}
