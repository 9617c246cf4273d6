/*
 * Pairs a language key with the language's native name; both start null and are filled through
 * setters.
 */
package ak.im.module;

/**
 * A language that messages can be translated to.
 */
public class SupportTranslateLanInfo {
    private String key;
    private String nativeName;

    public String getKey() {
        return key;
    }

    public String getNativeName() {
        return nativeName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }
}
