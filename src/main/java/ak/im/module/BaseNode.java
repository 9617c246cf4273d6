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

    /** A department (obj null) with the count of its members, or a user (obj the User). */
    public BaseNode(String id, String name, int allChildCount, Object obj) {
        this.id = id;
        this.name = name;
        this.allChildCount = allChildCount;
        this.mObj = obj;
    }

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
