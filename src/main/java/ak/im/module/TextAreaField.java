package ak.im.module;

/**
 * A multi-line text field of a workflow form.
 */
public class TextAreaField extends TextField {
    public TextAreaField(String id, String name, String type) {
        super(id, name, type);
    }
}
