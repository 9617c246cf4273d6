package ak.im.module;

/**
 * The server's answer to creating a workflow.
 */
public class WorkflowCreateResult {
}
