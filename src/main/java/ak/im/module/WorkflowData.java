package ak.im.module;

import java.util.List;

/**
 * The server's list of workflow templates, with the md5 that tells whether it changed.
 */
public class WorkflowData {
    public int returnCode;
    public String description;
    public String message;
    public String resultMd5;
    public boolean same;
    public String jsonData;
    public List<BaseWorkflow> workflowList;

    public boolean isSame() {
        return same;
    }
}
