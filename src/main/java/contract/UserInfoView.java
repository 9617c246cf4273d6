package contract;

import android.app.Activity;

import com.uber.autodispose.AutoDisposeConverter;

import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;
import kotlin.Pair;

/**
 * A user's profile screen as the user info presenter sees it.
 */
public interface UserInfoView {
    <X> AutoDisposeConverter<X> bind();

    IBaseActivity getIBase();

    User getmUser();

    Activity getActivity();

    /**
     * Shows the user's last-seen state: the pair holds the state code (above 0 to show it) and
     * its text.
     */
    void refreshUserOnlineByPair(boolean refreshAll, Pair<Integer, String> onlineState);
}
