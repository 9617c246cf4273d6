package ak.im.module;

/**
 * A field of a workflow form whose value is one or more users.
 */
public class UserField extends BaseField {
    public boolean multiple;
    /** The most users the field takes; negative (the default) for no limit. */
    private int maxCount = -1;

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public UserField(String id, String name, String type) {
        super(id, name, type);
    }

    public boolean isMultiple() {
        return multiple;
    }
}
