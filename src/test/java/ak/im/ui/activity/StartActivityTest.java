/*
 * Launches the app's start screen as the launcher would and checks the privacy consent popup. The
 * tests cover its four links, agreeing, declining and asking to read again, and skipping the popup
 * after an earlier agreement. setUp resets a static consent field before each test. launch builds
 * the activity, gives it window focus and drains the looper so the popup state can be read.
 * Agreement is stored in the "agree_privacy" shared preferences, which one test writes first to
 * take the skip path. waitForStartedActivity polls for the launcher intent that agreeing starts.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.AboutAPPActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.view.AKeyDialog;
import app.im.AliceAndBob;
import app.im.Reach;
import app.im.LoginHelper;
import app.im.R;
import app.im.ServerRule;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void setUp() {
        // The field is static and outlives a single test, so it is reset before each one.
        AKApplication.privacyAgreeState = -1;
    }

    /** Starts the launcher as Android does and gives it window focus. */
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("app.im", StartActivity.class.getName());
        controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        activity = controller.get();
        // The popup is checked right after launch, so focus is given and the looper drained first.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView popupView(int id) {
        return activity.getPopup().getContentView().findViewById(id);
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        // The method polls up to 200 times with 25 ms pauses, about five seconds, and drains the
        // looper each round so posted starts run. It returns null if nothing was started.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void firstStartShowsTheConsentWithFourLinks() {
        launch();
        assertTrue(activity.getPopup().isShowing());
        Spanned text = (Spanned) popupView(R.id.tvPrivacyGuide).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        String[] labels = {
                activity.getString(R.string.privacy_user_agreement), activity.getString(R.string.privacy_privacy),
                activity.getString(R.string.information_self), activity.getString(R.string.information_other)};
        String[] pages = {"user_agreement.html", "privacy.html", "information_protection.html", "information_sharing.html"};
        // labels and pages are paired by index. For each label, the span whose covered text equals
        // it is clicked; it is expected to open a view intent whose data ends with that page.
        for (int i = 0; i < 4; i++) {
            ClickableSpan link = null;
            for (ClickableSpan s : links) {
                String covered = text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString();
                if (covered.equals(labels[i])) link = s;
            }
            assertNotNull(labels[i], link);
            link.onClick(popupView(R.id.tvPrivacyGuide));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString(), opened.getDataString().endsWith("/" + pages[i]));
        }
    }

    @Test
    public void agreeingStartsTheAppAndOpensTheLauncher() throws InterruptedException {
        launch();
        popupView(R.id.tvAgree).performClick();
        assertFalse(activity.getPopup().isShowing());
        Intent next = waitForStartedActivity();
        assertNotNull(next);
        assertEquals(AKeyLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Agreeing is expected to store the agreement in the "agree_privacy" preferences under the
        // same key.
        assertTrue(activity.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE)
                .getBoolean("agree_privacy", false));
        assertTrue(AKApplication.instantiateStarted);
    }

    /** The app started from the launcher names its version under Me → Settings → About, after a login. */
    @Test
    public void aboutNamesTheVersionOfTheAppStarted() throws Exception {
        launch();
        popupView(R.id.tvAgree).performClick();
        assertEquals(AKeyLauncherActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The login follows only after the start has read the version, so the About screen has one
        // to show.
        assertTrue(AliceAndBob.waitFor(() -> !AppConfigManager.getInstance().getVersion().isEmpty())); // the start reads it
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, LoginHelper.logIn("alice")).setup().get();
            Reach.tap(main.findViewById(R.id.tab_mine_layout));
            Reach.tap(main.getMineFragment().getView().findViewById(R.id.ll_start_settings));
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            Reach.tap(settings.findViewById(R.id.settings_about));
            AboutAPPActivity about = Robolectric.buildActivity(AboutAPPActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_about_asim_version)).getText().toString());
        } finally {
            LoginHelper.logOut();
        }
    }

    @Test
    public void disagreeingAsksBeforeExitAndReadAgainShowsTheConsent() {
        launch();
        popupView(R.id.tvCancel).performClick();
        assertFalse(activity.getPopup().isShowing());
        AKeyDialog dialog = (AKeyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String appName = activity.getString(R.string.app_name);
        // The expected message is formatted with the app's name, as the dialog's text is.
        assertEquals(activity.getString(R.string.privacy_content, appName), dialog.getMessage().toString());
        TextView readAgain = dialog.findViewById(R.id.akey_dialog_positive);
        assertEquals(activity.getString(R.string.privacy_ok_btn), readAgain.getText().toString());
        readAgain.performClick();
        assertFalse(dialog.isShowing());
        // Read again closes the dialog and shows the consent popup once more.
        assertTrue(activity.getPopup().isShowing());
    }

    @Test
    public void anEarlierAgreementGoesStraightToTheLauncher() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is stored before launch reads it.
        app.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).edit().putBoolean("agree_privacy", true).commit();
        launch();
        // With the agreement already stored, the popup is never created, so getPopup returns null.
        assertNull(activity.getPopup());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AKeyLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
