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

    /** The value of an item that holds a drawn path. */
    public Object getPathValue() {
        return value;
    }
}
