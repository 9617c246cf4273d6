package ak.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the user chose for the app; the system's when none was chosen.
 */
public final class LocaleManager {
    private static final String PREFS = "locale_manager";
    private static final String KEY_LANGUAGE = "language";
    private static volatile LocaleManager instance;
    private volatile Context context;

    private LocaleManager() {
    }

    /** The manager, reading the settings of the given context's application. */
    public static LocaleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) instance = new LocaleManager();
            }
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The chosen language tag ("en", "zh-CN", ...), or "" to follow the system. */
    public String getCurrentLanguage() {
        return prefs().getString(KEY_LANGUAGE, "");
    }

    public void setCurrentLanguage(String languageTag) {
        prefs().edit().putString(KEY_LANGUAGE, languageTag == null ? "" : languageTag).apply();
    }

    /** The tags of the language choices: the system's, simplified Chinese, traditional Chinese, English, Vietnamese. */
    private static final String[] CHOICE_TAGS = {"", "zh-CN", "zh-HK", "en", "vi"};

    /** Sets the language by the user's choice (0: the system's; see CHOICE_TAGS). */
    public void setCurrentLanguage(int choice) {
        setCurrentLanguage(choice >= 0 && choice < CHOICE_TAGS.length ? CHOICE_TAGS[choice] : "");
    }

    public Locale getCurrentLocale() {
        String tag = getCurrentLanguage();
        return TextUtils.isEmpty(tag) ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
