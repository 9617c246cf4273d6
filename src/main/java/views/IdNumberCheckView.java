package views;

/**
 * A form with an ID number to check.
 */
public interface IdNumberCheckView {
    String getIDNO();

    void showToastView(String msg);
}
