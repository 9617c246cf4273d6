// Stand-in for PatternView (not served): a 3x3 grid of dots; dragging across dots draws a pattern,
// and lifting the finger reports it as detected.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the touched dots in order, each at most once. A dot counts when the finger comes within
 * 35% of the smaller cell side of its centre. Lifting the finger reports the pattern if any dot
 * was touched, while a new touch or a cancel clears it. The grid is always 3 by 3 in this stub.
 */
public class PatternView extends View {
    private static final int SIZE = 3;

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener onPatternDetectedListener;
    private float fingerX = -1;
    private float fingerY = -1;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(0xFF9E9E9E);
        linePaint.setColor(0xFF2196F3);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.onPatternDetectedListener = listener;
    }

    /** The cells of the last pattern, in the order they were drawn. */
    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        fingerX = -1;
        fingerY = -1;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The cell whose dot is under the point, or null. */
    private Cell cellAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                fingerX = event.getX();
                fingerY = event.getY();
                Cell cell = cellAt(fingerX, fingerY);
                if (cell != null && !pattern.contains(cell)) {
                    pattern.add(cell);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                fingerX = -1;
                fingerY = -1;
                invalidate();
                if (!pattern.isEmpty() && onPatternDetectedListener != null) {
                    onPatternDetectedListener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(cellWidth(), cellHeight()) * 0.1f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = pattern.contains(new Cell(row, column));
                canvas.drawCircle(centerX(column), centerY(row), selected ? radius * 1.5f : radius,
                        selected ? linePaint : dotPaint);
            }
        }
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), linePaint);
        }
        if (!pattern.isEmpty() && fingerX >= 0) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, linePaint);
        }
    }

    /** Told when a pattern has been drawn. */
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    /** Told when the pattern is cleared. */
    public interface OnPatternClearedListener {
        void onPatternCleared();
    }
}
