/*
 * Fills a speech bubble in black: a rounded rectangle with a triangular tail pointing down from
 * its bottom edge. One Path is reused and rebuilt on each draw from the current bounds. The bottom
 * 25 pixels of the bounds are left for the tail, and tailOffset positions the tail measured from
 * the right edge.
 */
package im.ui.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 *
 * 消息气泡需要绘制的drawable
 *
 */

public class BubbleDrawable extends Drawable {
    private Paint paint;
    private Path path;
    /**
     * Distance from the right edge to the tail's left base point. It is used only when that point
     * leaves room for the tail's 20-pixel width.
     */
    private int tailOffset = 0;


    public BubbleDrawable(int tailOffset) {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        path = new Path();
        this.tailOffset = tailOffset;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        int w = getBounds().width();
        int h = getBounds().height();
        // The corner radius is 4dp, scaled by the system display density rather than any resources
        // of a host view.
        float radius = 4 * Resources.getSystem().getDisplayMetrics().density;

        path.reset();
        path.moveTo(radius, 0);
        path.lineTo(w - radius, 0);
        path.arcTo(new RectF(w - 2 * radius, 0, w, 2 * radius), -90, 90);
        path.lineTo(w, radius);
        path.lineTo(w, h - 25 - radius);
        path.arcTo(new RectF(w - 2 * radius, h - 25 - 2 * radius, w, h - 25), 0, 90);
        int tailX = w - tailOffset;
        // Example: with w=200 and tailOffset=50, tailX is 150, so the tail spans 150 to 170 with
        // its tip at 160. With tailOffset=10, tailX is 190, which is not below 180, so the tail is
        // centered instead: (200-20)/2=90 gives 90 to 110 with the tip at 100.
        if (tailX < w - 20 && tailX > 0) {
            path.lineTo(tailX + 20, h - 25);
            path.lineTo(tailX + 10, h);
            path.lineTo(tailX, h - 25);
        } else {
            path.lineTo((w - 20) / 2 + 20, h - 25);
            path.lineTo((w - 20) / 2 + 10, h);
            path.lineTo((w - 20) / 2, h - 25);
        }
        path.lineTo(radius, h - 25);
        path.arcTo(new RectF(0, h - 25 - 2 * radius, 2 * radius, h - 25), 90, 90);
        path.lineTo(0, radius);
        path.arcTo(new RectF(0, 0, 2 * radius, 2 * radius), 180, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Alpha and color filters are ignored, so the paint always stays opaque black.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;

    }
}
