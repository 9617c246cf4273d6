/*
 * A base for popup windows built around a content view. The constructor chain stores the view, its
 * context and an optional item list, and passes any extra args to initArgs. It makes the popup
 * touchable and closes it on an outside touch, then calls initViews, initEvents and init in that
 * order. Subclasses implement those hooks and find child views through findViewById, which
 * searches only the content view.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * @ClassName: BasePopupWindow
 * @Description: 一个封装好的popwindow基类。
 */
public abstract class BasePopupWindow extends PopupWindow {

	protected List items;
	protected View contentView;
	protected Context context;

	public BasePopupWindow(View contentView,
                           int width, int height, boolean focusable) {
		this(contentView, width, height, focusable, null);
	}

	public BasePopupWindow(View contentView,
                           int width, int height, boolean focusable, List<Object> items) {
		// An empty args array reaches the full constructor, so this path never calls initArgs.
		this(contentView, width, height, focusable, items, new Object[0]);
	}

	/**
	 * @功能说明 初始化控件需要的数据在构造方法这里传递进去，args 会在 initViews 之前交给 initArgs 处理。
	 */
	public BasePopupWindow(View contentView, int width,
                           int height, boolean focusable, List<Object> items, Object... args) {
		super(contentView, width, height, focusable);
		this.contentView = contentView;
		context = contentView.getContext();
		// A null list leaves items unset, so subclasses must expect items to be null.
		if (items != null) {
			this.items = items;
		}

		// Every hook runs inside this constructor, before the subclass constructor body and its
		// field initializers run.
		if (args != null && args.length > 0) {
			initArgs(args);
		}

		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
		setOutsideTouchable(true);
		// An ACTION_OUTSIDE touch dismisses the popup and consumes the event; other events return
		// false and get normal handling.
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		initViews();
		initEvents();
		init();
	}

	/**
	 * @功能说明 针对args的解析进行处理
	 */
	protected abstract void initArgs(Object... args);

	/**
	 * 初始化事件，如一些监听
	 */
	public abstract void initEvents();

	public abstract void init();

	/**
	 * 初始化布局
	 */
	public abstract void initViews();

	/**
	 * 初始化 获取布局 中的控件。 相当于一个 findViewByid。。。
	 */
	public View findViewById(int id) {
		return contentView.findViewById(id);
	}
}
