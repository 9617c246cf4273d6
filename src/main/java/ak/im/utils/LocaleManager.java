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
    private final SharedPreferences prefs;

    private LocaleManager(Context context) {
        prefs = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LocaleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) instance = new LocaleManager(context);
            }
        }
        return instance;
    }

    /** The chosen language tag ("en", "zh-CN", ...), or "" to follow the system. */
    public String getCurrentLanguage() {
        return prefs.getString(KEY_LANGUAGE, "");
    }

    public void setCurrentLanguage(String languageTag) {
        prefs.edit().putString(KEY_LANGUAGE, languageTag == null ? "" : languageTag).apply();
    }

    public Locale getCurrentLocale() {
        String tag = getCurrentLanguage();
        return TextUtils.isEmpty(tag) ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
