package listener;

/**
 * A screen of the user picker, told each time an item (a user or a group) is picked or dropped,
 * and asked to close when the picking is over.
 */
public interface UserSelectListener {
    void callback(Object item, boolean selected);

    void finishActivityAndClearSelectedData();
}
