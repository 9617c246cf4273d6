package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.view.AKeyDialog;
import app.im.IdRes;
import app.im.ServerRule;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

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

    private AKeyLauncherActivity activity;

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
        ak.db.DataBaseHelper.destroy();
    }

    /** Opens the login screen as the consent screen does, and logs in. */
    private void login(String account, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class);
        activity = Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(IdRes.accountInput)).setText(account);
        ((EditText) activity.findViewById(IdRes.codeInput)).setText(password);
        activity.findViewById(IdRes.btn_login).performClick();
    }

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
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(XMPPConnectionManager.getInstance().isEffective());
        assertEquals("alice", AppConfigManager.getInstance().getAccountInfos().get(0).getPhone());
        assertTrue(server.server.getSessions().get(0).startsWith("alice@im.local/"));
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws InterruptedException {
        login("alice", "wrong");
        assertTrue(waitFor(() -> activity.getResultDialog() != null && activity.getResultDialog().isShowing()));
        AKeyDialog dialog = activity.getResultDialog();
        assertEquals("Wrong account or password", dialog.getMessage().toString());
        assertEquals(401, XMPPConnectionManager.getLoginCode());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void signUpAppliesForAnAccountWhereTheServerTakesNoSignUp() {
        activity = Robolectric.buildActivity(AKeyLauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)).setup().get();
        activity.findViewById(IdRes.tv_sign_up).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountApplyActivity.class.getName(), next.getComponent().getClassName());
        AccountApplyActivity apply = Robolectric.buildActivity(AccountApplyActivity.class, next).setup().get();
        assertEquals(android.view.View.VISIBLE, apply.findViewById(app.im.R.id.account_txt).getVisibility());
    }

    @Test
    public void anEmptyPasswordIsAskedForAndNotSent() {
        login("alice", "");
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
        new ComplaintCallback(activity, true, activity).invoke(activity);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), open.getComponent().getClassName());
        ComplainActivity types = Robolectric.buildActivity(ComplainActivity.class, open).setup().get();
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
        assertEquals("http://127.0.0.1/report?serverId=s1&phoneNum=555&ccc=c1",
                shadowOf((WebView) page.findViewById(app.im.R.id.web_view)).getLastLoadedUrl());
        assertEquals(null, AppConfigManager.getInstance().getOpenReportData());
    }
}
