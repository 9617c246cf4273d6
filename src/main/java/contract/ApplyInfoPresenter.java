package contract;

/**
 * Looks up account applications by phone number and ID number for the query screen.
 */
public interface ApplyInfoPresenter {
    void queryApplyInfo(String phoneNo, String idNo);

    void destroy();
}
