package ak.im.utils;

/**
 * A value kept for a while under a key.
 */
public class CacheItem {
    private final String key;
    private final Object value;

    public CacheItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
