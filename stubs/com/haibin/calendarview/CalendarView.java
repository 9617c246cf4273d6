// Stand-in for the calendar view library's month view (not served): draws one month as a grid of
// days, today and the marked (scheme) days highlighted; scrolls a month back or forth.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws today in bold and a tinted circle behind each day whose yyyyMMdd key is among the schemes,
 * with weeks starting on Sunday. Moving a month back or forth wraps December to January of the
 * next year and back.
 */
public class CalendarView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Calendar> schemes = new HashMap<>();
    private final int curYear;
    private final int curMonth;
    private final int curDay;
    private int shownYear;
    private int shownMonth;
    private boolean monthViewScrollable = true;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        curYear = now.get(java.util.Calendar.YEAR);
        curMonth = now.get(java.util.Calendar.MONTH) + 1;
        curDay = now.get(java.util.Calendar.DAY_OF_MONTH);
        shownYear = curYear;
        shownMonth = curMonth;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.DKGRAY);
        markPaint.setColor(0x3300AA55);
    }

    /** Today's year. */
    public int getCurYear() {
        return curYear;
    }

    /** Today's month, 1 to 12. */
    public int getCurMonth() {
        return curMonth;
    }

    /** Today's day of the month. */
    public int getCurDay() {
        return curDay;
    }

    /** Marks these days, keyed by Calendar.toString(). */
    public void setSchemeDate(Map<String, Calendar> dates) {
        schemes.clear();
        if (dates != null) {
            schemes.putAll(dates);
        }
        invalidate();
    }

    public void setMonthViewScrollable(boolean scrollable) {
        // The flag is only stored, since this stub has no swiping. The library's month view pages
        // by swipe unless this turns it off.
        monthViewScrollable = scrollable;
    }

    public void scrollToPre() {
        shownMonth--;
        if (shownMonth < 1) {
            shownMonth = 12;
            shownYear--;
        }
        invalidate();
    }

    public void scrollToNext() {
        shownMonth++;
        if (shownMonth > 12) {
            shownMonth = 1;
            shownYear++;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (6 * 40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(shownYear, shownMonth - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float cellW = getWidth() / 7f;
        float cellH = getHeight() / 6f;
        Calendar key = new Calendar();
        key.setYear(shownYear);
        key.setMonth(shownMonth);
        for (int d = 1; d <= days; d++) {
            int cell = offset + d - 1;
            float cx = (cell % 7 + 0.5f) * cellW;
            float cy = (cell / 7 + 0.5f) * cellH;
            key.setDay(d);
            if (schemes.containsKey(key.toString())) {
                canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.4f, markPaint);
            }
            boolean today = shownYear == curYear && shownMonth == curMonth && d == curDay;
            textPaint.setFakeBoldText(today);
            canvas.drawText(String.valueOf(d), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
