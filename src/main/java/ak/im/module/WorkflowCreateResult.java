package ak.im.module;

/**
 * The server's answer to creating a workflow: 0 with the new workflow's id, or the code and why.
 */
public class WorkflowCreateResult extends api.ApiResponse {
    private String workflowId;

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
}
