/*
 * Pairs a list of sessions with a separate total count. The two are set independently, so
 * mTotalCount need not match the list's size, and the list is null until set.
 */
package ak.im.module;

import java.util.List;

/**
 * The devices where the account is logged in, and their count.
 */
public class OnlineSessionInfo {
    private int mTotalCount;
    private List<OnlineSession> mOnlineSessions;

    public int getmTotalCount() {
        return mTotalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return mOnlineSessions;
    }

    public void setmTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }

    public void setmOnlineSessions(java.util.List<OnlineSession> mOnlineSessions) {
        this.mOnlineSessions = mOnlineSessions;
    }
}
