package activation;

import callback.ActivateResultListener;

/**
 * Hears the outcome of activating a passcode on the key: 1 wrong passcode, 2 no network, 3 done.
 */
public interface PasscodeResultListener extends ActivateResultListener {
}
