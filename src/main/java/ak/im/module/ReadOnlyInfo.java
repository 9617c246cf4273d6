package ak.im.module;

/**
 * The read-only sending switch: whether it is on and forced.
 */
public class ReadOnlyInfo {
    private boolean func_open;
    private boolean forceUse;

    public boolean isFunc_open() {
        return func_open;
    }

    public boolean isForceUse() {
        return forceUse;
    }
}
