package ak.im.module;

/**
 * A page of approvals.
 */
public class ApprovalListBean {
    /** One approval of the list. */
    public static class WorkflowlistBean<T> {
        private String workflowid;
        private String workflowdefineid;
        private String author;
        private String status;
        private String updateTime;
        private T data;

        public String getWorkflowid() {
            return workflowid;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public String getAuthor() {
            return author;
        }

        public String getStatus() {
            return status;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public T getData() {
            return data;
        }
    }
}
