package im.ui.view;

/**
 * Builds the swipe menu of a contact row: the items offered for the contact.
 */
public class ContactMenuHelper {
    /** The menu of a contact row. */
    public SwipeMenu createMenu(String... titles) {
        SwipeMenu menu = new SwipeMenu();
        for (String title : titles) {
            menu.addMenuItem(title);
        }
        return menu;
    }
}
