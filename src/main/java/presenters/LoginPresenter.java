package presenters;

import ak.smack.EnvironmentResult;

/**
 * Turns login results into what the screen shows.
 */
public interface LoginPresenter {
    void checkLoginStatusAndHintIfNecessary();

    boolean handleLoginResult(EnvironmentResult result);

    void destroy();
}
