package ak.im.utils;

/**
 * The verify step of the night-lock MFA dialog: ties the code watcher (its activity, dialogs and
 * callback) to the observer of the night-lock change.
 */
class GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver {
    final MfaCodeWatcher outer;

    GardeRexUtils$NightLockMfaHandler$MfaVerifyObserver(MfaCodeWatcher outer) {
        this.outer = outer;
    }
}
