package im.ui.view;

/**
 * A screen with tabs: told when the selected tab changes.
 */
public interface ActivityView {
    void doChange(int oldIndex, int newIndex);
}
