package ak.im.module;

/**
 * A field of a workflow form: its id, name and type, and whether it is required or listed.
 */
public class BaseField {
    private String id;
    private String name;
    private String type;
    private boolean required;
    private boolean inList;

    public BaseField(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    /** Whether the field must be filled in (the same as {@link #getRequired()}). */
    public boolean isRequired() {
        return required;
    }
}
