/*
 * Tests rules of the screen base through the login launcher, which is built with secure mode on or
 * off through the "start_mode_key" extra. One test checks when the window gets FLAG_SECURE, the
 * other that a chosen language sets the screen's locale.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.LocaleManager;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen base's rules, through the login screen, which extends it. */
@RunWith(RobolectricTestRunner.class)
public class OldActivityTest {
    /**
     * Each call builds and sets up a fresh launcher, so the flags read belong to the mode passed
     * in.
     */
    private AKeyLauncherActivity start(boolean secureMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AKeyLauncherActivity.class)
                .putExtra("start_mode_key", secureMode);
        return Robolectric.buildActivity(AKeyLauncherActivity.class, intent).setup().get();
    }

    private static boolean secure(AKeyLauncherActivity a) {
        // Masks the window flags with FLAG_SECURE; any non-zero result means screenshots of the
        // window are blocked.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void screenshotsAreBlockedOnlyInSecureModeWhenTheServerForbidsThem() {
        // Three cases: screenshots off with secure mode gives the flag, screenshots off without
        // secure mode does not, and screenshots on with secure mode does not either.
        AppConfigManager.getInstance().setSupportScreenshot(false);
        assertTrue(secure(start(true)));
        assertFalse(secure(start(false)));
        AppConfigManager.getInstance().setSupportScreenshot(true);
        assertFalse(secure(start(true)));
    }

    @Test
    public void theChosenLanguageAppliesToTheScreen() {
        LocaleManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentLanguage("fr-FR");
        AKeyLauncherActivity a = start(false);
        // The tag "fr-FR" set before the screen is built must surface as language "fr" in the
        // first locale of its configuration.
        assertEquals("fr", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
