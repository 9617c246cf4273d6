package contract;

/**
 * A screen hidden behind the privacy switch: it asks to turn the switch on and then shows itself.
 */
public interface PrivacySwitchView {
    void showHintDialog();

    void dimissHintDialog();

    void showToastMessage(String message);

    void switchView();
}
