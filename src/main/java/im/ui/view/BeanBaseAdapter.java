/*
 * Adapter base that exposes its backing objects through getBeans.
 */
package im.ui.view;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class BeanBaseAdapter extends BaseAdapter {
	public abstract List<Object> getBeans();
}
