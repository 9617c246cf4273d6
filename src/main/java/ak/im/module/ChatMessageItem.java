package ak.im.module;

/**
 * One row of a chat: its type ("time" for a time row) and its value (a message or a ChatTimeStamp).
 */
public class ChatMessageItem {
    private String type;
    private Object value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
