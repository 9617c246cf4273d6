package presenters;

import ak.im.module.Role;
import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

/**
 * What a user's profile screen asks of its presenter: whether and how the user may be chatted
 * with, and the user's online state.
 */
public interface UserInfoPresenter {
    void chatByRole(Role role, IBaseActivity iBaseActivity);

    Role getStrangerResult(String jid, User user, String pointerJid);

    void refreshUserOnline(boolean refreshByServer, boolean isFriend, Boolean isOnline);
}
