package ak.im.module;

import com.asim.protobuf.Garderex;

/**
 * A notice about another box (server) shown as a banner: the server's notice message.
 */
public class OtherBoxNotice {
    private final Garderex.NoticeMessage notice;

    public OtherBoxNotice(Garderex.NoticeMessage notice) {
        this.notice = notice;
    }

    public Garderex.NoticeMessage getNotice() {
        return notice;
    }
}
