package ak.im.utils;

/**
 * Observes the night-lock change that an accepted MFA code authorised, for the code watcher.
 */
class NightLockObserver extends GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver$NightLockObserver {
    NightLockObserver(MfaCodeWatcher watcher) {
        super(new GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver(watcher));
    }
}
