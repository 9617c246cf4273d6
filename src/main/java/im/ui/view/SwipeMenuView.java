package im.ui.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of buttons that shows a SwipeMenu; a tap on a button tells the listener its index.
 */
public class SwipeMenuView extends LinearLayout {
    private final SwipeMenu menu;
    private OnSwipeItemClickListener listener;

    public SwipeMenuView(Context context, SwipeMenu menu) {
        super(context);
        this.menu = menu;
        setOrientation(HORIZONTAL);
        for (int i = 0; i < menu.size(); i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(menu.getMenuItem(i));
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(this, this.menu, index);
                }
            });
            addView(item);
        }
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        this.listener = listener;
    }

    /** Told which item of which menu was tapped. */
    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }
}
