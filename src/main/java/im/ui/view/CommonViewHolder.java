/*
 * A generic list-row holder. get either inflates a new row and tags it with a fresh holder, or
 * reuses the holder stored in a recycled row's tag and updates its position. Child views are
 * looked up once by id and cached in a SparseArray. The setters fetch through that cache, apply an
 * image or text, and return the holder so calls can be chained.
 */
package im.ui.view;

import app.im.R;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder {
	private int position;
	private View convertView;
	private final SparseArray views;

	public CommonViewHolder(Context context, ViewGroup parent, int layoutId,
						  int position) {
		this.position = position;
		this.views = new SparseArray<View>();
		// Inflating with attachToRoot false returns the row itself, and the tag links the row back
		// to this holder so get can reuse it.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// setTag
		convertView.setTag(this);
	}

	/**
	 * 拿到一个ViewHolder对象
	 */
	public static CommonViewHolder get(Context context, View convertView,
                                       ViewGroup parent, int layoutId, int position) {
		CommonViewHolder holder = null;
		if (convertView == null) {
			holder = new CommonViewHolder(context, parent, layoutId, position);
		} else {
			// A recycled convertView must come from this class, because its tag is cast to
			// CommonViewHolder.
			holder = (CommonViewHolder) convertView.getTag();
			holder.position = position;
		}
		return holder;
	}

	public View getConvertView() {
		return convertView;
	}

	/**
	 * 得到当前位置
	 *
	 * @return 当前位置
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * 通过viewId获取控件
	 *
	 * @return the view
	 */
	public <T extends View> T getView(int viewId) {
		View v = (View) views.get(viewId);
		// The first lookup of an id searches the row and caches the result, so later calls skip
		// findViewById; the cast to T is unchecked, so a wrong type fails only where the result is
		// assigned.
		if (v == null) {
			v = convertView.findViewById(viewId);
			views.put(viewId, v);
		}
		return (T) v;
	}


	/**
	 * 设置图片
	 */
	public CommonViewHolder setIamgeResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	/**
	 * 设置图片
	 */
	public CommonViewHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}

	public CommonViewHolder setImageByUrl(int viewId, String url) {
		// Loading is delegated to GlideImageManager with the R.color.gray_99 resource; the
		// ImageView comes from the same cache as in the other setters.
		GlideImageManager.getInstance().displayImageWithSign(url, R.color.gray_99, (ImageView) getView(viewId));
		return this;
	}

	/**
	 * 设置文本
	 */
	public CommonViewHolder setText(int viewId, String text) {
		TextView tv = getView(viewId);
		tv.setText(text);
		return this;
	}
}
