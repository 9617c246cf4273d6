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
}
