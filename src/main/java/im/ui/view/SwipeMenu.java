package im.ui.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The items (titles) of the menu that a swiped list row reveals, in order.
 */
public class SwipeMenu {
    private final List<String> items = new ArrayList<>();

    public void addMenuItem(String title) {
        items.add(title);
    }

    public List<String> getMenuItems() {
        return items;
    }

    public String getMenuItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }
}
