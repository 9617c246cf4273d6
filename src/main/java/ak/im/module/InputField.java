package ak.im.module;

/**
 * A one-line text field of a workflow form.
 */
public class InputField extends TextField {
    public InputField(String id, String name, String type) {
        super(id, name, type);
    }
}
