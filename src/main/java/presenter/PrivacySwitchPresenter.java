package presenter;

import contract.Presenter;

/**
 * Turns the privacy switch on for a screen that needs it.
 */
public interface PrivacySwitchPresenter extends Presenter {
    void openPrivatePrivacySwitch(String hintMsg);
}
