/*
 * Drives the travel-approval form end to end against a test server. setUp publishes a "trip"
 * definition, signs alice and bob in as friends, waits for the workflow list to load, opens the
 * form and answers its approver picker with bob. The test then fills in the place, picks the start
 * and end through the date and time dialogs, submits, and reads the created workflow back over the
 * API. pick both drives the dialogs and computes the epoch value the server should store, so each
 * time assertion compares the stored number with one built independently.
 */
package app.presenter.impl;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ApprovalListBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.ui.activity.WorkflowActivity;
import api.ApiClient;
import app.im.AliceAndBob;
import app.im.BroadcastActions;
import app.im.ServerRule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/** The form's time rule: an end before the start is refused; picked times go to the server as numbers. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowPresenterImplTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob users;
    private WorkflowActivity form;
    private ViewGroup fields;

    @Before
    public void setUp() throws Exception {
        // The definition has four fields, but the form shows start and end in one row, so row 0 is
        // the place input, row 1 holds both times and row 2 is the approver.
        server.server.files().workflows().addDefinition("{\"id\":\"trip\",\"name\":\"Trip\",\"fields\":["
                + "{\"id\":\"place\",\"name\":\"Place\",\"type\":\"input\",\"required\":true,\"rules\":{\"minlength\":3}},"
                + "{\"id\":\"starttime\",\"name\":\"From\",\"type\":\"datetime\",\"required\":true},"
                + "{\"id\":\"endtime\",\"name\":\"To\",\"type\":\"datetime\",\"required\":true},"
                + "{\"id\":\"approver\",\"name\":\"Approver\",\"type\":\"user\",\"required\":true}]}");
        users = new AliceAndBob(server);
        users.befriend();
        WorkflowManager.Companion.getInstance().loadWorkflowData(RuntimeEnvironment.getApplication(), true);
        // The form builds its rows from the loaded definition, so it must not be opened until
        // waitFor sees "trip" in the manager.
        assertTrue(waitFor(() -> WorkflowManager.Companion.getInstance().getBaseWorkflowById("trip") != null));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkflowActivity.class);
        open.putExtra(BroadcastActions.WORKFLOW_ID, "trip");
        form = Robolectric.buildActivity(WorkflowActivity.class, open).setup().get();
        fields = form.findViewById(app.im.R.id.workflow_fields);
        // bob approves
        fields.getChildAt(2).findViewById(app.im.R.id.rv).measure(0, 0);
        fields.getChildAt(2).findViewById(app.im.R.id.rv).layout(0, 0, 1080, 200);
        ((ViewGroup) fields.getChildAt(2).findViewById(app.im.R.id.rv)).getChildAt(0).findViewById(app.im.R.id.iv).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add("bob@" + server.server.getDomain());
        // The tap started the user picker; answering that intent with RESULT_OK and bob's full
        // address delivers him to the form as the picker's result.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("aim_user_list", picked));
    }

    @After
    public void tearDown() {
        users.logOut();
    }

    /** Picks the day, then the hour, in the dialogs the time opens. */
    private static long pick(TextView time, int day, int hour) {
        // The date dialog comes first. Idling the main looper after each confirm lets the form
        // store the value and open the next dialog before the latest dialog is read again.
        time.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, Calendar.MARCH, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(hour, 0);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // clear() zeros the milliseconds and every other field, so the value is exactly the minute
        // picked, in the default time zone; for day 10, hour 9 it is the start of that hour.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private String hint(int row) {
        return ((TextView) fields.getChildAt(row).findViewById(app.im.R.id.tv_hint)).getText().toString();
    }

    /**
     * Counts the workflows the signed-in user has created, from the first page of up to 20; 0
     * shows that a refused form sent nothing.
     */
    private int started() {
        return new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false)
                .getAKAPI().queryWorkflowList("created", 0, 20).blockingFirst().getTotal();
    }

    @Test
    public void theEndMustComeAfterTheStart() throws Exception {
        ((EditText) fields.getChildAt(0).findViewById(app.im.R.id.workflow_input)).setText("Oxford");
        ViewGroup times = (ViewGroup) fields.getChildAt(1);
        // The start is day 10 at 9:00 and the end is day 9 at 17:00, which is 16 hours earlier, so
        // the submit must be refused and the error shown in row 1's hint.
        long from = pick(times.findViewById(app.im.R.id.tv_2), 10, 9);
        pick(times.findViewById(app.im.R.id.tv_4), 9, 17);
        form.findViewById(app.im.R.id.btn_submit).performClick();
        assertEquals("The end time must come after the start time", hint(1));
        assertEquals(0, started());

        // Day 12 at 17:00 is after the start, so the same form now submits; only the end is picked
        // again, and the place, start and approver are kept.
        long to = pick(times.findViewById(app.im.R.id.tv_4), 12, 17);
        form.findViewById(app.im.R.id.btn_submit).performClick();
        // A successful submit closes the form, so finishing is the sign that the server accepted
        // it.
        assertTrue(waitFor(form::isFinishing));
        ApprovalListBean mine = new ApiClient(AppConfigManager.getInstance().getBaseURL(), true, false)
                .getAKAPI().queryWorkflowList("created", 0, 20).blockingFirst();
        Map<?, ?> data = (Map<?, ?>) mine.getWorkflowlist().get(0).getData();
        // The stored times come back as JSON numbers whose boxed type may vary, so they are read
        // through Number and compared with the millis that pick returned.
        assertEquals(from, ((Number) data.get("starttime")).longValue());
        assertEquals(to, ((Number) data.get("endtime")).longValue());
        // The approver was picked by full address but is stored as the bare name.
        assertEquals("bob", data.get("approver"));
        // The server's own record shows the workflow as processing once it has been submitted.
        assertEquals("processing", server.server.files().workflows().statusOf(mine.getWorkflowlist().get(0).getWorkflowid()));
    }
}
