/*
 * Carries one reply to a member request: a return code, a description, an error field, the total
 * count and one page of members. The class has only getters, so nothing in it fills these values.
 */
package ak.im.module;

import java.util.List;

/**
 * A page of box members, or the error of a member request.
 */
public class BoxMemberListBean {
    private int return_code;
    private String description;
    private String errorfield;
    private int totalCount;
    private List<BoxTalkMember> user_list;

    public int getReturn_code() {
        return return_code;
    }

    public String getDescription() {
        return description;
    }

    public String getErrorfield() {
        return errorfield;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<BoxTalkMember> getUser_list() {
        return user_list;
    }
}
