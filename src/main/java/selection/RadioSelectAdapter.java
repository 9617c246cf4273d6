package selection;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import android.app.Activity;

import listener.UserSelectListener;

/**
 * The user picker's selection as one screen sees it: picked users go into the shared selected
 * list of UserManager, dropped ones leave it. In radio mode a pick replaces the earlier one.
 * Closing clears the shared list and finishes the screen.
 */
public class RadioSelectAdapter implements UserSelectListener {
    private final Activity activity;
    private final boolean radioMode;

    public RadioSelectAdapter(Activity activity, boolean radioMode) {
        this.activity = activity;
        this.radioMode = radioMode;
    }

    public boolean isRadioMode() {
        return radioMode;
    }

    /** Adds the user to the selection when selected is true, else removes it. */
    @Override
    public void callback(Object item, boolean selected) {
        if (!(item instanceof User)) {
            return;
        }
        User user = (User) item;
        UserManager um = UserManager.getInstance();
        if (selected) {
            if (radioMode) {
                um.clearSelectedUserList();
            }
            um.addSelectedUserIntoList(user);
        } else {
            um.removeSelectedUser(user);
        }
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        UserManager.getInstance().clearSelectedUserList();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
