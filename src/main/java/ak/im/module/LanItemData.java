package ak.im.module;

/**
 * A language row of a language picker; tag is the language's tag.
 */
public class LanItemData {
    public int key;
    public String name;
    public String nativeName;
    public boolean status;
    public String tag;

    public LanItemData(int key, String name, String nativeName, boolean status, String tag) {
        this.key = key;
        this.name = name;
        this.nativeName = nativeName;
        this.status = status;
        this.tag = tag;
    }

    public int getCode() {
        return key;
    }

    public String getTag() {
        return tag;
    }
}
