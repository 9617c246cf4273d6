package ak.im.module;

/**
 * The server's answer to creating a workflow: 0 with the new workflow's id, or the code and why.
 */
public class WorkflowCreateResult {
    private int returnCode;
    private String description;
    private String workflowId;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
}
