package presenter;

/**
 * The actions of the "more user info" screen.
 */
public interface IMoreUserInfoPresenter {
    void switchRecvMessage();

    void shareCard2Friends();

    void onDestroy();
}
