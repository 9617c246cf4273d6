package ak.im.ui.view.intfer;

import androidx.fragment.app.Fragment;

/**
 * An activity that shows settings pages as fragments and closes them when they are done.
 */
public interface UserNightView {
    void closeFragment(Fragment fragment);
}
