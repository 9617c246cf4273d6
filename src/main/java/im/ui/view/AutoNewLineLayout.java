/*
 * A ViewGroup that places children left to right and wraps to a new row when the next child would
 * cross the available width. onMeasure measures each visible child with its margins and builds
 * rows separated by horizontalSpace and verticalSpace. It reports the widest row and the summed
 * row heights, unless a dimension is EXACTLY. onLayout repeats a similar walk with the final width
 * to position the children. Gone children take no space. Both spacings come from XML attributes
 * read in the three-argument constructor.
 */
package im.ui.view;

import app.im.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoNewLineLayout extends ViewGroup {

	protected float horizontalSpace = 0;
	protected float verticalSpace = 0;

	public AutoNewLineLayout(Context context) {
		this(context, null);
	}
	
	/**
	 * Margin params are required because both passes cast each child's params to
	 * MarginLayoutParams, and measureChildWithMargins reads them.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The row limit is the full width; right padding is added to the wrap test below instead
		// of being subtracted here.
		int maxWidth = r - l;
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		int lineHeight = 0;
		int childTotal = getChildCount();
		int childIndex = 0;
		for (int i = 0; i < childTotal; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams childLayoutParams = (MarginLayoutParams) childView
					.getLayoutParams();
			// Margins are part of the child's slot but are kept outside the bounds passed to
			// layout.
			int childWidth = childLayoutParams.leftMargin
					+ childView.getMeasuredWidth()
					+ childLayoutParams.rightMargin;
			if (childLeft + childWidth + getPaddingRight() > maxWidth) {
				childLeft = getPaddingLeft();
				// Compound assignment with a float spacing truncates the sum back to int.
				childTop += lineHeight + verticalSpace;
				lineHeight = 0;
				childIndex = 0;
			}
			childView.layout(childLeft + childLayoutParams.leftMargin, childTop
					+ childLayoutParams.topMargin, childLeft
					+ childLayoutParams.leftMargin + childView.getMeasuredWidth(),
					childTop + childLayoutParams.topMargin
							+ childView.getMeasuredHeight());
			childLeft += childWidth;
			int childHeight = childLayoutParams.topMargin
					+ childView.getMeasuredHeight()
					+ childLayoutParams.bottomMargin;
			// childIndex counts children within the current row and is reset on each wrap.
			if (childIndex != (childTotal - 1)) {
				childLeft += horizontalSpace;
			}
			lineHeight = Math.max(lineHeight, childHeight);
			childIndex++;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int viewWidth = 0;
		int viewHeight = 0;
		int lineWidth = 0;
		int lineHeight = 0;

		int childTotal = getChildCount();
		int childCount = 0;
		for (int i = 0; i < childTotal; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() == View.GONE) {
				// A gone last child skips the normal row close at the end of the loop, so the
				// current row is closed here instead.
				if (i == childTotal - 1) {
					viewHeight += lineHeight;
					viewWidth = Math.max(viewWidth, lineWidth);
				}
				continue;
			}

			measureChildWithMargins(childView, widthMeasureSpec, 0,
					heightMeasureSpec, 0);

			MarginLayoutParams childLayoutParams = (MarginLayoutParams) childView
					.getLayoutParams();
			int childWidth = childView.getMeasuredWidth()
					+ childLayoutParams.leftMargin
					+ childLayoutParams.rightMargin;
			int childHeight = childView.getMeasuredHeight()
					+ childLayoutParams.topMargin
					+ childLayoutParams.bottomMargin;

			// Spacing counts only between children on a row. For example, with width 300, spacing
			// 10 and three children 100 wide, the row grows to 100, then 210; adding the third
			// gives 320, which exceeds 300 and starts a new row, and the measured width becomes
			// 210 plus padding.
			float totalWidth = lineWidth
					+ childWidth
					+ (childCount > 0 ? horizontalSpace : 0);
			float maxWidth = sizeWidth - getPaddingLeft() - getPaddingRight();
			// Wrapping closes the previous row: its width feeds the maximum, and its height plus
			// verticalSpace is added. The current child then starts the new row.
			if (totalWidth > maxWidth) {
				viewWidth = Math.max(viewWidth, lineWidth);
				viewHeight += lineHeight + verticalSpace;
				lineWidth = childWidth;
				lineHeight = childHeight;
				childCount = 0;
			} else {
				if (childCount > 0) {
					lineWidth += childWidth + horizontalSpace;
				} else {
					lineWidth += childWidth;
				}
				lineHeight = Math.max(lineHeight, childHeight);
			}

			if (i == (childTotal - 1)) {
				viewWidth = Math.max(lineWidth, viewWidth);
				viewHeight += lineHeight;
			}

			childCount++;
		}

		// Under AT_MOST and UNSPECIFIED, the content size plus padding is used without clamping it
		// to the given size.
		int finalWidth = modeWidth == MeasureSpec.EXACTLY ? sizeWidth
				: (viewWidth + getPaddingLeft() + getPaddingRight());
		int finalHeight = modeHeight == MeasureSpec.EXACTLY ? sizeHeight
				: (viewHeight + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(finalWidth, finalHeight);
	}

	public AutoNewLineLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoNewLineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AutoNewLineLayout);
		horizontalSpace = a.getDimension(
				R.styleable.AutoNewLineLayout_horizontalSpace, 0);
		verticalSpace = a.getDimension(
				R.styleable.AutoNewLineLayout_vertivalSpace, 0);
		a.recycle();
	}
}
