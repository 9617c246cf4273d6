package ak.im.module;

/**
 * A date and time field of a workflow form.
 */
public class DateTimeField extends BaseField {
    public DateTimeField(String id, String name, String type) {
        super(id, name, type);
    }
}
