package ak.im.module;

/**
 * A field of a workflow form whose value is a department.
 */
public class DepartmentField extends BaseField {
    public DepartmentField(String id, String name, String type) {
        super(id, name, type);
    }
}
