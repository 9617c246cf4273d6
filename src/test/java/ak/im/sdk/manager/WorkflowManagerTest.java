package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.module.SelectField;
import ak.im.module.WorkflowCreateResult;
import api.ApiClient;
import app.im.ServerRule;
import app.im.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The workflows come from the server, and an approval started from one waits for its approver. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        server.server.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"approvetype\":\"serial\","
                + "\"fields\":[{\"id\":\"kind\",\"name\":\"Kind\",\"type\":\"select\",\"required\":true,\"selectvalue\":[\"Annual\",\"Sick\"]},"
                + "{\"id\":\"approvers\",\"name\":\"Approvers\",\"type\":\"user\",\"required\":true}]}");
        SignedIn.as("alice");
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    @Test
    public void anApprovalStartedFromAWorkflowWaitsForItsApprover() throws Exception {
        WorkflowManager.Companion.getInstance().loadWorkflowData(RuntimeEnvironment.getApplication(), true);
        assertTrue(SignedIn.waitFor(() -> WorkflowManager.Companion.getInstance().getBaseWorkflowById("leave") != null));
        BaseWorkflow leave = WorkflowManager.Companion.getInstance().getBaseWorkflowById("leave");
        assertEquals("Leave", leave.getName());
        assertEquals("Sick", ((SelectField) leave.getFields().get("kind")).getValues().get(1));

        WorkflowCreateResult created = WorkflowManager.Companion.getInstance()
                .createWorkflow("leave", "{\"kind\":\"Sick\",\"approvers\":[\"bob\"]}", leave.getApproveType()).blockingFirst();
        assertEquals(0, created.getReturnCode());
        assertNotNull(created.getWorkflowId());

        ApiClient api = new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false);
        ApprovalListBean mine = api.getAKAPI().queryWorkflowList("created", 0, 20).blockingFirst();
        assertEquals(1, mine.getTotal());
        assertEquals(created.getWorkflowId(), mine.getWorkflowlist().get(0).getWorkflowid());
        assertEquals("processing", server.server.files().workflows().statusOf(created.getWorkflowId()));
    }
}
