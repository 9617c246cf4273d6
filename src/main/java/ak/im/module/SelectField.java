package ak.im.module;

import java.util.List;

/**
 * A field of a workflow form whose value is picked from a list.
 */
public class SelectField extends BaseField {
    private List<String> values;

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public SelectField(String id, String name, String type) {
        super(id, name, type);
    }
}
