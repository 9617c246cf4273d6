// Stand-in for AutoSize's unit settings (the library is not served).
package me.jessyan.autosize;

public final class UnitsManager {
    private boolean supportDP = true;
    private boolean supportSP = true;

    public boolean isSupportDP() {
        return supportDP;
    }

    public UnitsManager setSupportDP(boolean supportDP) {
        this.supportDP = supportDP;
        return this;
    }

    public boolean isSupportSP() {
        return supportSP;
    }

    /**
     * Only stored here; AutoSize reads it to adapt sp.
     */
    public UnitsManager setSupportSP(boolean supportSP) {
        this.supportSP = supportSP;
        return this;
    }
}
