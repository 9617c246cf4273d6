package app.im.modules.dlp;

/**
 * Drives a {@link SelectableActivityView}: fills its options and keeps what was picked.
 */
public interface SelectablePresenter {
    /** Whether the options are only shown, not changed. */
    boolean isShowMode();

    /** Sets the page's title and options. */
    void prepareData();

    /** Keeps what is picked now. */
    void saveSelectedResult();

    /** Whether the page may close: not while an option that must have a value has none. */
    boolean canActivityFinish();
}
