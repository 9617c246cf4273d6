package ak.im.ui.activity.lock;

/**
 * A lock screen as its fragments see it: whether the user may leave it with back.
 */
public interface LockHost {
    boolean isCanBack();

    void setCanBack(boolean canBack);
}
