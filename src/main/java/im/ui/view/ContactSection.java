package im.ui.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled section of the contacts list (groups owned, groups joined, contacts) and its items.
 */
public class ContactSection {
    public String title;
    public List items = new ArrayList();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Holds the caller's list itself; a null list leaves the section empty. */
    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
    }
}
