package ak.im.module;

import java.util.List;

/**
 * One page of attachment messages: the messages and the total count.
 */
public class AttachFileManageInfo {
    private long totalCount;
    private List<ChatMessage> mChatMsgs;

    public long getTotalCount() {
        return totalCount;
    }

    public List<ChatMessage> getmChatMsgs() {
        return mChatMsgs;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public void setmChatMsgs(java.util.List<ChatMessage> mChatMsgs) {
        this.mChatMsgs = mChatMsgs;
    }
}
