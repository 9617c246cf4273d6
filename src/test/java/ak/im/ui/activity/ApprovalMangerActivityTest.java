/*
 * Creates two workflow approvals from bob to alice, decides them through the API, and checks the
 * approval manager screen's processed list. setUp registers a leave definition with no fields and
 * signs alice in. It switches the configured username to bob for the two createWorkflow calls,
 * switches back, then accepts the first and rejects the second with decide. The test opens
 * ApprovalMangerActivity with the extras the workspace uses and taps the handled tab. It then
 * waits for that tab's fragment list to fill and checks that the rejection appears above the
 * approval.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.WorkflowManager;
import api.ApiClient;
import app.blocklist.ApprovalFragments;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The approvals alice has decided are listed on her "approved by me" page as approved and rejected. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalMangerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        server.server.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"fields\":[]}");
        SignedIn.as("alice");
        // bob asks alice twice; she accepts the first and rejects the second
        AppConfigManager.getInstance().setUsername("bob");
        // blockingFirst waits for the first emitted result, whose workflow id is what decide needs
        // later.
        String first = WorkflowManager.Companion.getInstance().createWorkflow("leave", "{\"approvers\":[\"alice\"]}", "serial").blockingFirst().getWorkflowId();
        String second = WorkflowManager.Companion.getInstance().createWorkflow("leave", "{\"approvers\":[\"alice\"]}", "serial").blockingFirst().getWorkflowId();
        // Restored before deciding, so both decisions go out as alice, the approver named in each
        // request.
        AppConfigManager.getInstance().setUsername("alice");
        decide(first, "accept", "");
        decide(second, "reject", "Not this week");
    }

    @After
    public void tearDown() {
        SignedIn.out();
    }

    /**
     * Posts a decision through ApiClient, with operate set to accept or reject and reason passed
     * as given (empty for the acceptance). A return code other than 0 fails setUp.
     */
    private static void decide(String id, String operate, String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("workflowid", id);
        params.put("operate", operate);
        params.put("reason", reason);
        assertEquals(0, new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false)
                .getAKAPI().opeatorProgress(params).blockingFirst().getReturnCode());
    }

    @Test
    public void theDecidedApprovalsShowTheirOutcome() throws Exception {
        // as the workspace's "approved by me" app opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalMangerActivity.class);
        intent.putExtra("EXTRA_APPROVAL_TYPE", "my_approval");
        intent.putExtra("EXTRA_APPROVAL_TYPE_NAME", "Approved by me");
        ApprovalMangerActivity activity = Robolectric.buildActivity(ApprovalMangerActivity.class, intent).setup().get();
        assertEquals("Handled by me", ((TextView) activity.findViewById(app.im.R.id.tv_have_approval)).getText().toString()); // the tab's text
        activity.findViewById(app.im.R.id.tv_have_approval).performClick();

        // A one-element array, so the lambda can store the list it finds; a lambda may capture
        // only effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only the fragment whose approval_type argument is processed and whose view
                // already exists is used; the other fragments in the manager are ignored.
                if (f instanceof ApprovalFragments && "processed".equals(f.getArguments().getString("approval_type")) && f.getView() != null) {
                    list[0] = f.getView().findViewById(app.im.R.id.rv_approval_list);
                }
            }
            // A count of 3 means both decided approvals plus the footer row; the poll repeats
            // until it is reached.
            return list[0] != null && list[0].getAdapter().getItemCount() == 3; // two and the footer
        }));
        // Measuring and laying out the RecyclerView at 1080 by 1920 makes it create child views;
        // without this, getChildAt would have nothing to return.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1080, 1920);
        // the newest first
        assertEquals("Rejected", ((TextView) list[0].getChildAt(0).findViewById(app.im.R.id.tv_approval_status)).getText().toString());
        assertEquals("Approved", ((TextView) list[0].getChildAt(1).findViewById(app.im.R.id.tv_approval_status)).getText().toString());
    }
}
