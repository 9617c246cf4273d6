package contract;

/**
 * What a presenter may ask of any screen: progress and toasts.
 */
public interface BaseView {
    void showPGDialog(String title, String hintText);

    void showPGDialog(String title, String hintText, boolean canCancel);

    void dismissPGDialog();

    void showToast(int resID);

    void showToast(String data);
}
