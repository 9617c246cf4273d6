package ak.im.module;

/**
 * A node of the organization tree: a department, or a user carried in mObj.
 */
public class BaseNode {
    public Object mObj;
    private String id;
    private String name;
    private int icon = -1;
    private int allChildCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public int getAllChildCount() {
        return allChildCount;
    }
}
