package presenter;

import android.text.SpannableString;

/**
 * Finds the enterprise server the user types, or loads one handed over, and makes it the one the
 * app uses.
 */
public interface ChooseEnterprisePresenter {
    void init();

    /** The trial-server hint, with its link. */
    SpannableString getTrailServerSpannableString();

    void queryEnterprise(String input, boolean fromScan);

    void loadServer(String data);

    void chooseEnterprise(boolean byUser);

    void chooseEnterpriseAgain();
}
