/*
 * Robolectric test of the leave workflow from start to approval. setUp registers a three-field
 * definition on the test server, turns the workspace on, makes alice and bob friends and logs
 * alice into the main activity. The test picks the workflow on the workspace tab, fills each field
 * through its own screen and passes those results back by hand, then submits. It checks the
 * started approval through the API client and the server, and reads the details screen before and
 * after bob accepts.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ApprovalListBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.WorkflowManager;
import api.ApiClient;
import app.im.LoginHelper;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Alice chooses the leave workflow on the workspace tab, fills in its form, picks its kind and her
 * approver, and starts the approval.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The fields are kind, a required select of two values; reason, a required text of 2 to
        // 200 characters; and approvers, a required user field that allows several picks.
        server.server.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"fields\":["
                + "{\"id\":\"kind\",\"name\":\"Kind\",\"type\":\"select\",\"required\":true,\"selectvalue\":[\"Annual\",\"Sick\"]},"
                + "{\"id\":\"reason\",\"name\":\"Reason\",\"type\":\"textarea\",\"required\":true,\"rules\":{\"minlength\":2,\"maxlength\":200}},"
                + "{\"id\":\"approvers\",\"name\":\"Approvers\",\"type\":\"user\",\"required\":true,\"multiple\":true}]}");
        server.server.garderex().setSetting("workspace", "true");
        LoginHelper.makeFriends(server, "alice", "bob");
        main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
    }

    @After
    public void tearDown() {
        LoginHelper.logOut();
    }

    @Test
    public void theFilledInFormStartsAnApprovalThatWaitsForBob() throws Exception {
        // the workflow is chosen on the workspace tab
        main.findViewById(app.im.R.id.tab_app_layout).performClick();
        // Polled until the workspace list holds five entries; the leave workflow is the fifth and
        // last of them.
        assertTrue(waitFor(() -> main.getWorkspaceFragment().getView() != null
                && ((ListView) main.getWorkspaceFragment().getView().findViewById(app.im.R.id.workspace_list)).getCount() == 5));
        ListView apps = main.getWorkspaceFragment().getView().findViewById(app.im.R.id.workspace_list);
        assertEquals("Leave", apps.getItemAtPosition(4));
        apps.performItemClick(null, 4, 4);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkflowActivity.class.getName(), open.getComponent().getClassName());
        WorkflowActivity form = Robolectric.buildActivity(WorkflowActivity.class, open).setup().get();
        assertEquals("Leave", ((TextView) form.findViewById(app.im.R.id.tv_title_back)).getText().toString());
        // The form's children follow the order in the definition: child 0 is kind, child 1 is
        // reason and child 2 is approvers.
        ViewGroup fields = form.findViewById(app.im.R.id.workflow_fields);

        // the kind is picked on the select screen
        fields.getChildAt(0).findViewById(app.im.R.id.tv_2).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        WorkflowSelectActivity picker = Robolectric.buildActivity(WorkflowSelectActivity.class, pick).setup().get();
        RecyclerView values = picker.findViewById(app.im.R.id.rv);
        // Measuring and laying out the list gives it child views to click; child 1 is the second
        // value, Sick.
        values.measure(0, 0);
        values.layout(0, 0, 1080, 1920);
        values.getChildAt(1).performClick();
        // The select screen's result reaches the form only when it is passed on here with
        // RESULT_OK.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Sick", ((TextView) fields.getChildAt(0).findViewById(app.im.R.id.tv_2)).getText().toString());

        ((EditText) fields.getChildAt(1).findViewById(app.im.R.id.workflow_input)).setText("A cold");

        // without an approver the form is refused
        View submit = form.findViewById(app.im.R.id.btn_submit);
        submit.performClick();
        TextView hint = fields.getChildAt(2).findViewById(app.im.R.id.tv_hint);
        // Kind and reason are valid but approvers has no value yet, so the submit is refused and
        // the hint names that field.
        assertEquals("Approvers is required", hint.getText().toString());

        // bob is picked as the approver
        RecyclerView approvers = fields.getChildAt(2).findViewById(app.im.R.id.rv);
        approvers.measure(0, 0);
        approvers.layout(0, 0, 1080, 200);
        // Tapping the image in the first child of the approvers list starts the member picker, as
        // the assert below checks.
        approvers.getChildAt(0).findViewById(app.im.R.id.iv).performClick();
        Intent pickUsers = shadowOf(form).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), pickUsers.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add("bob@" + server.server.getDomain());
        // The picker's answer is a list of JIDs under aim_user_list, and here it holds only bob's.
        shadowOf(form).receiveResult(pickUsers, Activity.RESULT_OK, new Intent().putStringArrayListExtra("aim_user_list", picked));

        submit.performClick();
        assertTrue(waitFor(form::isFinishing));
        // Once all three fields are valid, the required hint is no longer visible.
        assertFalse(hint.getVisibility() == View.VISIBLE);
        Intent details = shadowOf(form).getNextStartedActivity();
        assertEquals(ApprovalDetailsActivity.class.getName(), details.getComponent().getClassName());

        ApprovalListBean mine = new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false)
                .getAKAPI().queryWorkflowList("created", 0, 20).blockingFirst();
        assertEquals(1, mine.getTotal());
        ApprovalListBean.WorkflowlistBean<?> started = mine.getWorkflowlist().get(0);
        assertEquals(details.getStringExtra("workflowidBundleKey"), started.getWorkflowid());
        Map<?, ?> data = (Map<?, ?>) started.getData();
        assertEquals("Sick", data.get("kind"));
        assertEquals("A cold", data.get("reason"));
        // The approver reaches the server as bob's bare name in a list, not as the JID that was
        // picked.
        assertEquals("[bob]", String.valueOf(data.get("approvers")));
        // Until someone decides, the server keeps the approval in the processing state.
        assertEquals("processing", server.server.files().workflows().statusOf(started.getWorkflowid()));

        // the details that open show her the approval she started, before anyone decides on it
        ApprovalDetailsActivity shown = Robolectric.buildActivity(ApprovalDetailsActivity.class, details).setup().get();
        RecyclerView rows = shown.findViewById(app.im.R.id.approval_details_list);
        assertTrue(waitFor(() -> rows.getAdapter() != null));
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals(2, rows.getChildCount()); // the kind and the reason; the approvers, a user field, get no row
        assertEquals("Sick", ((TextView) rows.getChildAt(0).findViewById(app.im.R.id.tv_approval_value)).getText().toString());
        assertEquals("A cold", ((TextView) rows.getChildAt(1).findViewById(app.im.R.id.tv_approval_value)).getText().toString());
        assertEquals("Alice's Leave", ((TextView) shown.findViewById(app.im.R.id.approval_details_title)).getText().toString());
        assertEquals("In approval", step(shown, 1, app.im.R.id.tv_operate)); // her start, then bob's turn
        assertEquals("Bob", step(shown, 1, app.im.R.id.tv_operate_name));

        // bob approves on his phone; her details show it as the server keeps it
        AppConfigManager.getInstance().setUsername("bob");
        Map<String, String> accept = new HashMap<>();
        accept.put("workflowid", started.getWorkflowid());
        accept.put("operate", "accept");
        assertEquals(0, new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false)
                .getAKAPI().opeatorProgress(accept).blockingFirst().getReturnCode());
        AppConfigManager.getInstance().setUsername("alice");
        // A fresh details screen built from the same intent loads the approval again, so step 1
        // now shows bob's accept.
        ApprovalDetailsActivity again = Robolectric.buildActivity(ApprovalDetailsActivity.class, details).setup().get();
        assertEquals("Approved", step(again, 1, app.im.R.id.tv_operate));
        assertEquals("Bob", step(again, 1, app.im.R.id.tv_operate_name));
    }

    /** The text of the approval's step (its operation, its operator) as the details show it. */
    private static String step(ApprovalDetailsActivity details, int position, int id) throws InterruptedException {
        // Position indexes the list's child views, not the adapter, and the adapter is polled for
        // before any child is read.
        RecyclerView steps = details.findViewById(app.im.R.id.approval_details_steps);
        assertTrue(waitFor(() -> steps.getAdapter() != null));
        app.im.Reach.frame();
        return ((TextView) app.im.Reach.shown(steps.getChildAt(position).findViewById(id))).getText().toString();
    }
}
