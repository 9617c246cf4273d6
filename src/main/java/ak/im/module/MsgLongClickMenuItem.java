package ak.im.module;

/**
 * An entry of the menu shown on a long click on a message.
 */
public class MsgLongClickMenuItem {
    private int mOpType;
    private String content;

    public MsgLongClickMenuItem(int mOpType, String content) {
        this.mOpType = mOpType;
        this.content = content;
    }

    public int getmOpType() {
        return mOpType;
    }

    public String getContent() {
        return content;
    }
}
