/*
 * Registers a leave workflow on the server, then signs alice in. The test loads the workflows,
 * which arrive asynchronously and are polled for. It picks a value for the select field through
 * WorkflowSelectActivity, starts an approval with that value, and checks the approval two ways:
 * through the created list of the HTTP API and through the status the server holds.
 */
package ak.im.sdk.manager;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.ui.activity.WorkflowSelectActivity;
import ak.im.module.WorkflowCreateResult;
import api.ApiClient;
import app.im.BroadcastActions;
import app.im.R;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The workflows come from the server, and an approval started from one waits for its approver. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // The definition has two required fields: a select field "kind" with the values Annual and
        // Sick, and a user field "approvers". Its approvetype is read back with getApproveType
        // when creating.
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
        // loadWorkflowData returns before the data has arrived, so the test polls until "leave"
        // can be found by id.
        assertTrue(AliceAndBob.waitFor(() -> WorkflowManager.Companion.getInstance().getBaseWorkflowById("leave") != null));
        BaseWorkflow leave = WorkflowManager.Companion.getInstance().getBaseWorkflowById("leave");
        assertEquals("Leave", leave.getName());

        // the kind is picked from the workflow's values
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), WorkflowSelectActivity.class);
        pick.putExtra(BroadcastActions.WORKFLOW_ID, "leave");
        pick.putExtra(BroadcastActions.FIELD_ID, "kind");
        WorkflowSelectActivity picker = Robolectric.buildActivity(WorkflowSelectActivity.class, pick).setup().get();
        RecyclerView values = picker.findViewById(R.id.rv);
        // The list is measured and laid out by hand at 1080x1920 so that it builds its rows.
        // Before layout, getChildAt would have no child to click.
        values.measure(0, 0);
        values.layout(0, 0, 1080, 1920);
        // Child 1 is the second value, "Sick", as the assertion below confirms.
        values.getChildAt(1).performClick();
        // The picker returns the chosen value in its result intent, under the SELECTED_VALUE
        // extra.
        String kind = shadowOf(picker).getResultIntent().getStringExtra(BroadcastActions.SELECTED_VALUE);
        assertEquals("Sick", kind);

        // The form data is JSON keyed by the definition's field ids, with the approvers given as a
        // list of account names.
        WorkflowCreateResult created = WorkflowManager.Companion.getInstance()
                .createWorkflow("leave", "{\"kind\":\"" + kind + "\",\"approvers\":[\"bob\"]}", leave.getApproveType()).blockingFirst();
        assertEquals(0, created.getReturnCode());
        assertNotNull(created.getWorkflowId());

        // A separate client on the same base URL lists the approvals alice created, from page 0
        // with 20 per page. Exactly one is expected.
        ApiClient api = new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false);
        ApprovalListBean mine = api.getAKAPI().queryWorkflowList("created", 0, 20).blockingFirst();
        assertEquals(1, mine.getTotal());
        assertEquals(created.getWorkflowId(), mine.getWorkflowlist().get(0).getWorkflowid());
        // "processing" is the status the server gives an approval whose approver has not yet
        // acted.
        assertEquals("processing", server.server.files().workflows().statusOf(created.getWorkflowId()));
    }
}
