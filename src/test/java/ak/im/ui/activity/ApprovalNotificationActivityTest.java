/*
 * Follows a pending approval from its arrival to the opinion page. setUp registers a leave
 * workflow, creates AKCoreService so incoming messages are taken in, and signs alice in; tearDown
 * destroys the service before signing out. The test loads workflow definitions, has bob create a
 * request naming alice as approver, and waits for exactly one stored approval notice. It then
 * opens ApprovalNotificationActivity with the extras a tapped notice carries and checks the first
 * row's sender text and visible agree button. Tapping agree must start ApprovalOpinionActivity
 * with the accept operator and the new workflow's id.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.service.AKCoreService;
import app.im.ServerRule;
import app.im.SignedIn;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** An approval waiting for alice arrives as a notice, is listed, and its agree button opens the opinion page. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalNotificationActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Kept so that tearDown can destroy the service setUp created.
     */
    private ServiceController<AKCoreService> core;

    @Before
    public void setUp() {
        server.server.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"fields\":[]}");
        core = Robolectric.buildService(AKCoreService.class).create(); // takes in the messages
        SignedIn.as("alice");
    }

    @After
    public void tearDown() {
        core.destroy();
        SignedIn.out();
    }

    @Test
    public void theNoticeIsListedAndLeadsToTheOpinionPage() throws Exception {
        // Definitions load asynchronously, so the wait below polls until the leave definition is
        // known before any request is made.
        WorkflowManager.Companion.getInstance().loadWorkflowData(RuntimeEnvironment.getApplication(), true);
        assertTrue(waitFor(() -> WorkflowManager.Companion.getInstance().getBaseWorkflowById("leave") != null));
        // bob asks alice
        AppConfigManager.getInstance().setUsername("bob");
        String id = WorkflowManager.Companion.getInstance().createWorkflow("leave", "{\"approvers\":[\"alice\"]}", "serial")
                .blockingFirst().getWorkflowId();
        AppConfigManager.getInstance().setUsername("alice");
        // Polls the stored approval notices until exactly one is present, meaning bob's request
        // has arrived.
        assertTrue(waitFor(() -> ApprovalNotificationManger.getInstance().queryApprovalNotificationListWithRx(0, 20).blockingFirst().size() == 1));

        // As IntentManager opens it for a tapped approval notice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalNotificationActivity.class);
        intent.putExtra("start_mode_key", false);
        intent.putExtra("message.prop.chattype", "approval_notice");
        ApprovalNotificationActivity activity = Robolectric.buildActivity(ApprovalNotificationActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(app.im.R.id.mRVApprovalNotification);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        // Measuring and laying out the list makes the RecyclerView create its child views, so
        // getChildAt(0) returns the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("Bob's Leave", ((TextView) row.findViewById(app.im.R.id.views_notice_sender)).getText().toString());
        View agree = row.findViewById(app.im.R.id.approval_notice_agree);
        assertEquals(View.VISIBLE, agree.getVisibility());

        agree.performClick();
        // Robolectric records the intent the click started without launching it, so its target and
        // extras can be checked directly.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApprovalOpinionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("accept", opened.getStringExtra("EXTRA_OPERATOR_TYPE"));
        assertEquals(id, opened.getStringExtra("workflowidBundleKey"));
    }
}
