package ak.im.module;

/**
 * A label being edited, with its place in the list.
 */
public class LabelInfoBean {
    private String content;
    private int index;

    public LabelInfoBean(String content, int index) {
        this.content = content;
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }
}
