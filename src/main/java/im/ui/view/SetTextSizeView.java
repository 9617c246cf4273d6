/*
 * currentProgress holds the stop index, and thumbX holds the thumb's free position while it is
 * dragged, or -1 when the thumb sits on a stop. A press or move clamps the touch to the line and
 * drags the thumb; a release or cancel rounds it to the nearest stop and calls the listener only
 * if the stop changed. setCurrentProgress moves the thumb without a callback. The line is inset
 * 32dp from each padded side, and the stops are spaced evenly along it.
 */
package im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * The font size slider: a line with eight stops (the app's eight text scales, smallest first),
 * "A" in small and large at its two ends, and a thumb that snaps to the nearest stop. Each change
 * of stop is reported to the OnPointResultListener.
 */
public class SetTextSizeView extends View {
    /** Reports the stop the thumb settled on, 0 for the smallest size. */
    public interface OnPointResultListener {
        void onPointResult(int point);
    }

    private static final int STOPS = 8;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb starts on stop 1, the second smallest size.
     */
    private int currentProgress = 1;
    /**
     * -1 marks no drag; a dragged thumbX is clamped to lineStart or beyond, which is never
     * negative, so the two cases cannot overlap.
     */
    private float thumbX = -1;
    private OnPointResultListener listener;
    private float density;

    public SetTextSizeView(Context context) {
        super(context);
        init(context);
    }

    public SetTextSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SetTextSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(ContextCompat.getColor(context, app.im.R.color.views_text_size_line));
        linePaint.setStrokeWidth(density);
        thumbPaint.setColor(ContextCompat.getColor(context, app.im.R.color.views_text_size_thumb));
        thumbPaint.setShadowLayer(2 * density, 0, density, 0x40000000);
        textPaint.setColor(ContextCompat.getColor(context, app.im.R.color.views_text_size_line));
    }

    public void setOnPointResultListener(OnPointResultListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to a stop without reporting it. */
    public void setCurrentProgress(int progress) {
        // Out-of-range values are clamped, so 9 becomes 7 and -2 becomes 0; resetting thumbX drops
        // any drag in progress.
        currentProgress = Math.max(0, Math.min(STOPS - 1, progress));
        thumbX = -1;
        invalidate();
    }

    private float lineStart() {
        return getPaddingLeft() + 32 * density;
    }

    private float lineEnd() {
        return getWidth() - getPaddingRight() - 32 * density;
    }

    private float stopX(int stop) {
        // For example, with lineStart 64 and lineEnd 344, the 280px line gives a step of 40, so
        // stop 3 sits at 184.
        return lineStart() + (lineEnd() - lineStart()) * stop / (STOPS - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 64dp height unless the parent's spec limits it; the width comes from the
        // spec.
        int height = resolveSize((int) (64 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float tick = 5 * density;
        canvas.drawLine(lineStart(), cy, lineEnd(), cy, linePaint);
        for (int i = 0; i < STOPS; i++) {
            float x = stopX(i);
            canvas.drawLine(x, cy - tick, x, cy + tick, linePaint);
        }
        textPaint.setTextSize(12 * density);
        // The small "A" sits in the 32dp margin before the line, and the large one in the margin
        // after its end.
        canvas.drawText("A", getPaddingLeft() + 10 * density, cy + 4 * density, textPaint);
        textPaint.setTextSize(20 * density);
        canvas.drawText("A", lineEnd() + 10 * density, cy + 7 * density, textPaint);
        float x = thumbX < 0 ? stopX(currentProgress) : thumbX;
        canvas.drawCircle(x, cy, 11 * density, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(lineStart(), Math.min(lineEnd(), event.getX()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag while the thumb is moved.
                getParent().requestDisallowInterceptTouchEvent(true);
                thumbX = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float step = (lineEnd() - lineStart()) / (STOPS - 1);
                // With the step of 40 above, x 203 gives 3.475 and snaps to stop 3, while 205
                // gives 3.525 and snaps to 4. Because x is clamped to the line, the stop always
                // falls between 0 and 7. A view too narrow to have a line gives a step of zero or
                // less and keeps the current stop.
                int stop = step <= 0 ? currentProgress : Math.round((x - lineStart()) / step);
                // Clearing the drag position makes onDraw place the thumb on the chosen stop.
                thumbX = -1;
                boolean changed = stop != currentProgress;
                currentProgress = stop;
                invalidate();
                // A release on the same stop only redraws and sends no callback.
                if (changed && listener != null) {
                    listener.onPointResult(stop);
                }
                return true;
            default:
                // Other actions, such as extra pointers, are left to the default handling.
                return super.onTouchEvent(event);
        }
    }
}
