/*
 * Adds four values to a search hit, each read through a getter only; nothing in this class assigns
 * them, so they stay null or 0 until filled elsewhere.
 */
package ak.im.module;

/**
 * A search hit in messages.
 */
public class MSearchResultModel extends SearchResultModel {
    private String mChatType;
    private String mDestroy;
    private int mMsgCount;
    private String mSrc;

    public String getmChatType() {
        return mChatType;
    }

    public String getmDestroy() {
        return mDestroy;
    }

    public int getmMsgCount() {
        return mMsgCount;
    }

    public String getmSrc() {
        return mSrc;
    }
}
