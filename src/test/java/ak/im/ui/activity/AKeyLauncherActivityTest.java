/*
 * Drives the login screen and the screens it opens, against the rule's server. login fills in the
 * account and password and taps the login button. The local waitFor idles the main looper and
 * polls until a condition holds. The tests cover five cases: a good login opening MainActivity, a
 * wrong password showing a refusal with code 401, and an empty password that never reaches the
 * server. They also cover a full account application started from "Sign up", and the complaint and
 * report callbacks once alice is logged in. tearDown resets the connection and destroys the
 * database.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.view.AKeyDialog;
import app.im.AliceAndBob;
import app.im.DiscoveryStandIn;
import app.im.R;
import app.im.Reach;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AKeyLauncherActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Holds the login screen built by the latest login call or by the sign-up test. waitFor
     * conditions and the callbacks read it.
     */
    private AKeyLauncherActivity activity;

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        ak.db.DataBaseHelper.destroy();
    }

    /** Opens the login screen as the consent screen does, and logs in. */
    private void login(String account, String password) {
        // A plain intent with no extras, which is how the login screen is opened here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class);
        activity = Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.accountInput)).setText(account);
        ((EditText) activity.findViewById(R.id.codeInput)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Idles the main looper before each check, so work posted by the screen runs first. Returns
     * true as soon as the condition holds, or false after 400 rounds of 25 ms, about 10 seconds.
     */
    private boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void aGoodAccountLogsInAndOpensTheMainScreen() throws InterruptedException {
        login("alice", ServerRule.PASSWORD);
        // Login completes asynchronously, so the test waits until the screen has started its next
        // activity.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(XMPPConnectionManager.getInstance().isEffective());
        // The first stored account info keeps the typed account name in its phone field.
        assertEquals("alice", AppConfigManager.getInstance().getAccountInfos().get(0).getPhone());
        // The server's first session must be alice's JID, followed by a resource after the slash.
        assertTrue(server.server.getSessions().get(0).startsWith("alice@im.local/"));
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws InterruptedException {
        login("alice", "wrong");
        assertTrue(waitFor(() -> activity.getResultDialog() != null && activity.getResultDialog().isShowing()));
        AKeyDialog dialog = activity.getResultDialog();
        assertEquals("Wrong account or password", dialog.getMessage().toString());
        // The server's refusal is recorded as login code 401, and no next screen has been started.
        assertEquals(401, XMPPConnectionManager.getLoginCode());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    /** Where the server takes no sign-up, "Sign up" applies for an account: the code goes to the phone, the server keeps the application. */
    @Test
    public void signUpAppliesForAnAccountWhereTheServerTakesNoSignUp() throws Exception {
        DiscoveryStandIn.use(server, "demo"); // the server's certificate, which the phone trusts
        activity = Robolectric.buildActivity(AKeyLauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)).setup().get();
        // "Sign up" starts AccountApplyActivity, which is built from that started intent so it
        // receives the same extras.
        Reach.tap(activity.findViewById(R.id.tv_sign_up));
        AccountApplyActivity apply = Robolectric.buildActivity(AccountApplyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Reach.type(apply.findViewById(R.id.account_txt), "13800000001");
        Reach.tap(apply.findViewById(R.id.get_sms_code_txt));
        // The code goes out through the server's SMS service. The test waits for it there and then
        // types that same code.
        assertTrue(AliceAndBob.waitFor(() -> server.server.sms().lastCodeTo("13800000001") != null));
        Reach.type(apply.findViewById(R.id.verify_code_edit_text), server.server.sms().lastCodeTo("13800000001"));
        Reach.type(apply.findViewById(R.id.pwd_txt), "Apply123");
        Reach.type(apply.findViewById(R.id.nickname_edit_txt), "张三");
        Reach.type(apply.findViewById(R.id.et_id_no), "110101199003071234");
        Reach.type(apply.findViewById(R.id.et_org_name), "Acme");
        Reach.tap(apply.findViewById(R.id.tv_gander_choose));
        Reach.tap(apply.getIBaseActivity().getPopupView().findViewById(R.id.btn_1)); // male
        // Writes a small 8x6 JPEG into the app's files, to be returned as the picture for each of
        // the three photo slots.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "paper.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int[] hints = {R.id.tv_add_id_front, R.id.tv_add_id_back, R.id.tv_add_org_certify};
        int[] photos = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_org_certify};
        // hints and photos are parallel arrays. For each slot, the test taps the photo, chooses
        // the album, returns the file, and waits for that slot's hint to hide as proof the picture
        // was taken.
        for (int i = 0; i < photos.length; i++) {
            Reach.tap(apply.findViewById(photos[i]));
            Reach.tap(apply.getIBaseActivity().getPopupView().findViewById(R.id.btn_2)); // from the album
            // Feeds the picker's result back as RESULT_OK, with the picture's file URI as the
            // data.
            shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture)));
            View hint = apply.findViewById(hints[i]);
            assertTrue(AliceAndBob.waitFor(() -> hint.getVisibility() == View.GONE));
        }
        Reach.tap(apply.findViewById(R.id.btn_commit_apply));
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null));
        Intent status = shadowOf(apply).getNextStartedActivity();
        assertEquals(QueryApplyActivity.class.getName(), status.getComponent().getClassName());
        // the application's status, as the server finds it by phone and identity number
        QueryApplyActivity query = Robolectric.buildActivity(QueryApplyActivity.class, status).setup().get();
        RecyclerView found = query.findViewById(R.id.rv_apply_info);
        // Reach.frame advances drawing each round, so the single row must be both laid out and
        // shown before the check passes.
        assertTrue(AliceAndBob.waitFor(() -> { Reach.frame(); return found.getChildCount() == 1 && Reach.shown(found).isShown(); }));
        // its row: who applied, the organisation, and that it waits for review
        String row = ((TextView) found.getChildAt(0).findViewById(R.id.views_apply_detail)).getText().toString();
        // Only the start and end of the row are checked, because the application time sits in
        // between.
        assertTrue(row, row.startsWith("张三 · Acme · applied ") && row.endsWith(" · Waiting for review"));
        Map<String, String> kept = server.server.applications().get(0);
        assertEquals("13800000001", kept.get("phone"));
        assertEquals("张三", kept.get("name"));
        assertEquals("110101199003071234", kept.get("id_card"));
        // The server keeps the photos as one comma-joined value, and all three uploads must be in
        // it.
        assertEquals(3, kept.get("photos").split(",").length);
    }

    @Test
    public void anEmptyPasswordIsAskedForAndNotSent() {
        login("alice", "");
        // Idling lets the toast post before it is read. Having no server session shows the empty
        // password was never sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(app.im.R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(server.server.getSessions().isEmpty());
    }

    /** Logs alice in; the login screen then opens her database for its complaint and report callbacks. */
    private void loggedIn() throws InterruptedException {
        login("alice", ServerRule.PASSWORD);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theComplaintCallbackOpensTheComplaintTypes() throws InterruptedException {
        loggedIn();
        // Building the complaint callback on the logged-in screen and invoking it is expected to
        // start ComplainActivity.
        new ComplaintCallback(activity, true, activity).invoke(activity);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), open.getComponent().getClassName());
        ComplainActivity types = Robolectric.buildActivity(ComplainActivity.class, open).setup().get();
        // Tapping the first complaint type opens the submit form with type "cheat".
        types.findViewById(app.im.R.id.one).performClick();
        Intent form = shadowOf(types).getNextStartedActivity();
        assertEquals(ComplainSubmitActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("cheat", form.getStringExtra("type"));
    }

    @Test
    public void aReportLinkIsShownInTheWebScreen() throws InterruptedException {
        loggedIn();
        // The report link, as a tap on it in another app hands it to the app.
        Robolectric.buildActivity(JumpActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("akey://open?type=openreport&phoneNum=555&serverId=s1&ccc=c1&url=http://127.0.0.1/report"))).setup();
        new ReportCallback(true, activity).invoke(activity);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // The loaded URL is the link's url parameter with serverId, phoneNum and ccc appended in
        // that order: s1, 555 and c1.
        assertEquals("http://127.0.0.1/report?serverId=s1&phoneNum=555&ccc=c1",
                shadowOf((WebView) page.findViewById(app.im.R.id.web_view)).getLastLoadedUrl());
        // The stored report data is gone after the callback has used it.
        assertEquals(null, AppConfigManager.getInstance().getOpenReportData());
    }
}
