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
        /** The operations on the approval so far, the last naming whose turn it is. */
        private java.util.List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> oprecord;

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

        public java.util.List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> getOprecord() {
            return oprecord;
        }
    }

    private int returnCode;
    private String description;
    /** How many approvals of the type there are in all; -1 when the server does not say. */
    private int total = -1;
    private java.util.List<WorkflowlistBean> workflowlist;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    public int getTotal() {
        return total;
    }

    /** The approvals of this page, newest first. */
    public java.util.List<WorkflowlistBean> getWorkflowlist() {
        return workflowlist;
    }
}
