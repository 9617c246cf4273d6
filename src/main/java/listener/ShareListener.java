package listener;

/**
 * Shares to the target the user picked in the share popup (0 or 1, in the popup's order).
 */
public interface ShareListener {
    void performShare(int target);
}
