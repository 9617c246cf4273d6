/*
 * Tests the approver's opinion page on two requests that bob makes to alice in setUp. The test
 * accepts the first through the agree button and checks that the server records it as accepted. It
 * then taps reject on the second with an empty reason and expects a toast, an open page, and a
 * server status still at processing. After a reason is typed and the button's half-second tap
 * guard has passed, a second reject finishes the page and the server records the rejection.
 */
package ak.im.ui.activity;

import app.im.AliceAndBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.WorkflowManager;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The approver accepts one approval and rejects another with a reason; a rejection without one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalOpinionActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Workflow ids created in setUp; the test accepts first and rejects second.
     */
    private String first;
    private String second;

    @Before
    public void setUp() {
        server.server.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"fields\":[]}");
        SignedIn.as("alice");
        // bob asks alice
        AppConfigManager.getInstance().setUsername("bob");
        first = WorkflowManager.Companion.getInstance().createWorkflow("leave", "{\"approvers\":[\"alice\"]}", "serial").blockingFirst().getWorkflowId();
        second = WorkflowManager.Companion.getInstance().createWorkflow("leave", "{\"approvers\":[\"alice\"]}", "serial").blockingFirst().getWorkflowId();
        AppConfigManager.getInstance().setUsername("alice");
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    /** Opens the opinion page as the approval notices do. */
    private ApprovalOpinionActivity open(String operator, String workflowId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalOpinionActivity.class);
        intent.putExtra("EXTRA_OPERATOR_TYPE", operator);
        intent.putExtra("workflowidBundleKey", workflowId);
        intent.putStringArrayListExtra("EXTRA_TURN_OVER_BLOCK", new ArrayList<>(Arrays.asList("bob", "alice")));
        return Robolectric.buildActivity(ApprovalOpinionActivity.class, intent).setup().get();
    }

    @Test
    public void oneIsApprovedAndOneRejectedWithAReason() throws Exception {
        ApprovalOpinionActivity accept = open("accept", first);
        accept.findViewById(app.im.R.id.btnAgree).performClick();
        assertTrue(AliceAndBob.waitFor(accept::isFinishing));
        assertEquals("accepted", server.server.files().workflows().statusOf(first));

        ApprovalOpinionActivity reject = open("reject", second);
        reject.findViewById(app.im.R.id.btnReject).performClick();
        // The refusal shows only as a toast, so the test waits until one exists before reading its
        // text.
        assertTrue(AliceAndBob.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("A rejection needs a reason", ShadowToast.getTextOfLatestToast());
        assertFalse(reject.isFinishing());
        // The refused rejection reached no decision, so the server still reports processing.
        assertEquals("processing", server.server.files().workflows().statusOf(second));

        ((EditText) reject.findViewById(app.im.R.id.mETReason)).setText("Not this week");
        // Without this pause, the second click would fall inside the same half-second window and
        // be ignored.
        Thread.sleep(600); // the button lets one tap through each half second
        reject.findViewById(app.im.R.id.btnReject).performClick();
        assertTrue(AliceAndBob.waitFor(reject::isFinishing));
        assertEquals("rejected", server.server.files().workflows().statusOf(second));
    }
}
