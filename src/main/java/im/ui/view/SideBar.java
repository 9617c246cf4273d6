/*
 * Draws a fixed column of index letters, each in an equal slice of the padded height, and turns
 * touch positions into letter indexes. The touch handler owns the chosen index. While a finger is
 * down it sets that index, which onDraw colours; it also notifies the listener and fills the bound
 * text view. Lifting or cancelling resets the index to -1 and hides the text view. Both the
 * listener and the text view are optional and are checked for null before each use.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Vertical A to Z index beside a sorted list. The letters share the view's height; touching or
 * dragging over one reports it and shows it large in the bound text view.
 */
public class SideBar extends View {
    /** Reports the letter under the finger. */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /**
     * The draw loop and the touch mapping both divide by this array's length, so adding or
     * removing entries changes every row's height and the index range.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted letter, or -1 when no finger is down; onDraw compares each row
     * against it.
     */
    private int chosen = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;
    private int normalColor;
    private int chosenColor;

    public SideBar(Context context) {
        super(context);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        normalColor = ContextCompat.getColor(context, app.im.R.color.views_sidebar_letter);
        chosenColor = ContextCompat.getColor(context, app.im.R.color.views_sidebar_letter_chosen);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // 11 scaled pixels turned into pixels with scaledDensity, so the letters follow the user's
        // font size setting; at scaledDensity 3 the text is 33 px.
        paint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rows occupy only the space between the top and bottom padding.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float rowHeight = height / (float) LETTERS.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? chosenColor : normalColor);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2f;
            // Baseline that centres the glyphs in row i: ascent is negative, so (rowHeight -
            // ascent - descent) / 2 below the row top puts the text's middle at the row's middle.
            // With rowHeight 20, ascent -10 and descent 3 the offset is 13.5.
            float y = getPaddingTop() + rowHeight * i + (rowHeight - fm.ascent - fm.descent) / 2f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Maps y to a row by its share of the padded height: with height 540 and 27 letters, y 100
        // below the top padding gives (int)(100 / 540 * 27) = 5. A non-positive height maps to -1,
        // and positions well outside the rows give indexes that the range check below ignores.
        int index = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                // Clears the pressed background set during the gesture; the colour is fully
                // transparent.
                setBackgroundColor(0x00000000);
                if (textView != null) {
                    textView.setVisibility(INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Each down and move event reapplies the pressed background, even when the letter
                // has not changed.
                setBackgroundColor(ContextCompat.getColor(getContext(), app.im.R.color.views_sidebar_pressed));
                // Only a valid letter different from the current one notifies and redraws, so
                // dragging within one row reports it once.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true;
    }
}
