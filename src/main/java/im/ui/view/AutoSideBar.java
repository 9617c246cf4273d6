/*
 * A vertical letter index strip that draws each entry of letters from top to bottom and maps a
 * touch's y position to an entry. Each change of entry is reported to an
 * OnTouchingLetterChangedListener and mirrored in an optional TextView. Touching shows a
 * background resource. Lifting or cancelling the touch, or calling resetSideBar, clears the
 * selection, the background and the TextView. Colors and text size come from the SideBar
 * styleable, which is required outside edit mode.
 */
package im.ui.view;

import app.im.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class AutoSideBar extends View {

	public static String[] LETTERS = {"@", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	/**
	 * -1 means no entry is selected; any other value is an index into letters.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	private TextView textView;
	private boolean showing = false;
	/**
	 * Extra gap in pixels added below every entry, both when measuring and when drawing.
	 */
	private float itemPadding = 10;
	private OnTouchingLetterChangedListener touchingLetterListener;
	public String[] letters = LETTERS;
	private int normalColor;
	private int chooseColor;
	private float textSize;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	/**
	 * defStyle is not passed on; the two-argument constructor is used.
	 */
	public AutoSideBar(Context context, AttributeSet attrSet, int defStyle) {
		this(context, attrSet);
	}

	public AutoSideBar(Context context) {
		this(context, null);
	}

	public AutoSideBar(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		initAttributes(context, attrSet);
	}

	private void initAttributes(Context context, AttributeSet attrSet) {
		if (isInEditMode()) {
			return;
		}
		// Every call through the single-argument constructor passes null, so outside edit mode it
		// throws here.
		if (attrSet == null) {
			throw new IllegalArgumentException(
					"Attributes should be provided  to this view");
		}

		final TypedArray typedArray = context.obtainStyledAttributes(attrSet,
				R.styleable.SideBar);
		normalColor = typedArray.getColor(R.styleable.SideBar_normal_color,
				0xFFc0c0c0);
		chooseColor = typedArray.getColor(R.styleable.SideBar_choose_color,
				0xFF3399ff);
		textSize = typedArray.getDimension(R.styleable.SideBar_text_size, 20.0f);
		typedArray.recycle();

		paint.setColor(normalColor);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = selectedIndex;
		final OnTouchingLetterChangedListener listener = touchingLetterListener;
		// Splits the current height evenly among the entries. For example, with height 560 and the
		// 28 default entries, y = 100 gives 100 / 560 * 28 = 5, which selects "E".
		final int c = (int) (y / getHeight() * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			selectedIndex = -1;
			invalidate();
			if (null != textView) {
				textView.setVisibility(INVISIBLE);
			}
			showing = false;
			break;

		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// The listener fires only when the index changes, so moving within one entry does not
			// repeat the callback; indices outside the array are ignored.
			if (oldChoose != c) {
				if (c >= 0 && c < letters.length) {
					if (null != listener) {
						listener.onTouchingLetterChanged(letters[c]);
					}
					if (null != textView) {
						textView.setText(letters[c]);
						textView.setVisibility(VISIBLE);
					}
					selectedIndex = c;
					invalidate();
				}
			}
			showing = true;
			break;
		}
		// Always consumes the event without calling super, so onTouchEvent is never reached.
		return true;
	}

	public boolean isShow() {
		return showing;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float height = 0;
		if (null != letters) {
			for (String c : letters) {
				float widthTextSize = paint.measureText(c);
				// Each entry's baseline sits ascent plus descent below its row top, and the text
				// is centered horizontally by its measured width.
				float heightTextSize = Math.abs(paint.getFontMetrics().ascent)
						+ paint.getFontMetrics().descent;
				canvas.drawText(c, (getWidth() - widthTextSize) / 2,
						heightTextSize + height, paint);
				height += paint.getFontMetrics().bottom
						- paint.getFontMetrics().top + itemPadding;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = 0;
		if (null != letters) {
			for (String str : letters) {
				// Each entry takes the rounded-up font line height plus itemPadding, while the
				// width is taken from the spec unchanged.
				viewHeight += (int) Math
						.ceil(paint.getFontMetrics().bottom
								- paint.getFontMetrics().top)
						+ (int) itemPadding;
			}
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}

	public void resetSideBar() {
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		selectedIndex = -1;
		invalidate();
		if (null != textView) {
			textView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Only replaces the array; the view is not measured or redrawn again here.
	 */
	public void setB(String[] letters) {
		this.letters = letters;
	}

	/** The index letters shown, from top to bottom; like setB. */
	public void setLetters(String[] letters) {
		setB(letters);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.touchingLetterListener = listener;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}
}
