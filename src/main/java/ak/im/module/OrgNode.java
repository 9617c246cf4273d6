package ak.im.module;

/**
 * A node of the organisation list: a department, or a contact (mObj the User).
 */
public class OrgNode extends BaseNode {
    public OrgNode(String id, String name, int allChildCount, Object obj) {
        super(id, name, allChildCount, obj);
    }
}
