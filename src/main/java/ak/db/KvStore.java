package ak.db;

import app.im.ContextBroadcaster;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small key-value store over the app's preferences: values are written at once, as a
 * key-value library would, without an editor.
 */
public class KvStore {
    private static final Map<String, KvStore> STORES = new ConcurrentHashMap<>();
    private final String file;

    private KvStore(String file) {
        this.file = file;
    }

    /** The app-wide store. */
    public static KvStore KV() {
        return of("kv_store");
    }

    /** The store kept in the named file, such as one per account. */
    public static KvStore of(String file) {
        return STORES.computeIfAbsent(file, KvStore::new);
    }

    private SharedPreferences prefs() {
        return ContextBroadcaster.get().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public boolean putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
        return true;
    }

    /** The string under the key, or null when there is none or it expired. */
    public String get(String key) {
        long expiresAt = prefs().getLong(key + EXPIRE_SUFFIX, 0L);
        if (expiresAt > 0 && System.currentTimeMillis() >= expiresAt) {
            prefs().edit().remove(key).remove(key + EXPIRE_SUFFIX).apply();
            return null;
        }
        return prefs().getString(key, null);
    }

    /** Keeps the string under the key for the given seconds; 0 keeps it for good. */
    public boolean put(String key, String value, int expireDurationInSecond) {
        SharedPreferences.Editor e = prefs().edit().putString(key, value);
        if (expireDurationInSecond > 0) {
            e.putLong(key + EXPIRE_SUFFIX, System.currentTimeMillis() + expireDurationInSecond * 1000L);
        } else {
            e.remove(key + EXPIRE_SUFFIX);
        }
        e.apply();
        return true;
    }

    private static final String EXPIRE_SUFFIX = ".expire_at";

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public boolean putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
        return true;
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public boolean putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
        return true;
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public boolean putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
        return true;
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    private static final String EXPIRY_SUFFIX = "#expires_at";


}
