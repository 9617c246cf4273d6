package host;

import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.intfer.UserNightView;

import androidx.fragment.app.Fragment;

/**
 * A screen that hosts the privacy fragments: they close through it, reach its base activity and
 * hand it the night lock they set.
 */
public interface ActivityHost extends UserNightView {
    /** Removes the fragment and hides its container. */
    @Override
    void closeFragment(Fragment fragment);

    IBaseActivity getIBase();

    /** Sets the account's night lock (its data as JSON) on or off. */
    void changeNightData(String nightData, boolean enable);
}
