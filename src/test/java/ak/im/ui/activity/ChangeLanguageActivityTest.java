/*
 * Checks language switching end to end under Robolectric. Picking the third row of
 * ChangeLanguageActivity's list and saving stores the choice in AppConfigManager and
 * LocaleManager, and activities built afterwards come up in that locale. One test opens the
 * language screen directly. The other reaches it through SettingsActivity and
 * SystemSettingActivity, building each started intent by hand, because Robolectric launches no
 * activity by itself.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.activity.settings.SystemSettingActivity;
import ak.im.utils.LocaleManager;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.im.Reach;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A chosen language is kept, and the screens opened after it take its locale. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageActivityTest {

    /**
     * Builds the screen from a plain explicit intent and runs it through the full
     * create-start-resume setup.
     */
    private static ChangeLanguageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeLanguageActivity.class);
        return Robolectric.buildActivity(ChangeLanguageActivity.class, intent).setup().get();
    }


    @Test
    public void simplifiedChineseIsKeptAndApplied() throws InterruptedException {
        ChangeLanguageActivity screen = open();
        View save = screen.findViewById(app.im.R.id.lan_save);
        // Save stays hidden until a row has been picked.
        assertEquals(View.GONE, save.getVisibility());
        RecyclerView rows = screen.findViewById(app.im.R.id.lan_list);
        // The list creates its child rows only after a measure and layout pass, and a 480 by 1600
        // pixel frame lets getChildAt(2) return a laid-out row.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        // Index 2 is the simplified Chinese row, as both the stored choice and the status check
        // further down confirm.
        rows.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Saving finishes the screen, and waitFor polls isFinishing until that has happened.
        assertTrue(waitFor(screen::isFinishing));

        assertEquals(app.im.R.string.utils_lan_simplified_chinese, AppConfigManager.getInstance().getChooseLan());
        // LocaleManager reports the full tag "zh-Hans", while the reopened screen's configuration
        // carries only the language "zh".
        assertEquals("zh-Hans", LocaleManager.getInstance(screen).getCurrentLanguage());
        ChangeLanguageActivity again = open();
        assertEquals("zh", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The reopened screen marks that same row as the current choice.
        assertTrue(again.getLanDatas().get(2).status);
    }

    /** Simplified Chinese picked from Settings → language and font size: the settings screen opened afterwards is in Chinese. */
    @Test
    public void simplifiedChineseChangesTheTextsOfLaterScreens() throws InterruptedException {
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Reach.tap(menu.findViewById(app.im.R.id.settings_system));
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertFalse(settings.findViewById(app.im.R.id.lan_cn).isShown()); // the inline choice stays closed
        TextView row = settings.findViewById(app.im.R.id.lan_setting);
        // The label is still English before the change, so the Chinese text found later shows the
        // switch took effect.
        assertEquals("Language setting", row.getText().toString());
        Reach.tap(row);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangeLanguageActivity.class.getName(), started.getComponent().getClassName());
        ChangeLanguageActivity screen = Robolectric.buildActivity(ChangeLanguageActivity.class, started).setup().get();
        RecyclerView rows = screen.findViewById(app.im.R.id.lan_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        rows.getChildAt(2).performClick();
        screen.findViewById(app.im.R.id.lan_save).performClick();
        assertTrue(waitFor(screen::isFinishing));

        // A settings screen built after saving comes up in the new locale. The earlier settings
        // instance is not checked.
        SystemSettingActivity after = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertEquals("语言设置", ((TextView) after.findViewById(app.im.R.id.lan_setting)).getText().toString());
        assertEquals("简体中文", ((TextView) after.findViewById(app.im.R.id.lan_cn)).getText().toString());
    }
}
