/*
 * Adds length bounds and a hint to a form field. The class is abstract, so only subclasses are
 * built, through the protected constructor.
 */
package ak.im.module;

/**
 * A text field of a workflow form, with length limits and a hint.
 */
public abstract class TextField extends BaseField {
    /**
     * minLen and maxLen default to 0 and are not checked against each other here.
     */
    private int minLen;
    private int maxLen;
    private String hint;

    public int getMinLen() {
        return minLen;
    }

    public void setMinLen(int minLen) {
        this.minLen = minLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    protected TextField(String id, String name, String type) {
        super(id, name, type);
    }
}
