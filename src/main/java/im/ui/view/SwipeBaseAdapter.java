/*
 * Adapter base where every row allows swiping unless a subclass overrides this.
 */
package im.ui.view;

import android.widget.BaseAdapter;

public abstract class SwipeBaseAdapter extends BaseAdapter {
	public boolean getSwipEnableByPosition(int position) {
		return true;
	}

}
