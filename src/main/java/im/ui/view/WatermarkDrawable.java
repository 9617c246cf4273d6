/*
 * Stretches the background bitmap over the bounds, if it is still usable. Then repeats the text
 * over a grid rotated about the bounds' centre, with every other row shifted by half a step. Alpha
 * goes to both paints, but a colour filter only tints the text.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * A chat background with a watermark: the given bitmap, tiled over by the text in rows, turned
 * by -30 degrees, in the colour of the given colour resource.
 */
public class WatermarkDrawable extends Drawable {
    private static final float TEXT_SP = 14f;
    private static final float ANGLE = -30f;

    private final Bitmap background;
    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float density;

    public WatermarkDrawable(Context context, Bitmap background, String text, int textColorRes) {
        this.background = background;
        this.text = text == null ? "" : text;
        // scaledDensity sets both the text size and the gaps in draw(), so the spacing grows with
        // the user's font-scale setting as well as with screen density.
        density = context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setColor(ContextCompat.getColor(context, textColorRes));
        textPaint.setTextSize(TEXT_SP * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, bounds, bitmapPaint);
        }
        // With no text, only the bitmap is drawn.
        if (text.isEmpty()) return;
        float textWidth = textPaint.measureText(text);
        float stepX = textWidth + 60 * density;
        float stepY = 90 * density;
        // The grid covers a square of side 2 × diagonal centred on the bounds, so once it is
        // turned about the centre it still reaches every corner. For bounds of 300×400 the
        // diagonal is 500, and rows run from centreY−500 to centreY+500.
        int diagonal = (int) Math.hypot(bounds.width(), bounds.height());
        // The rotation is undone by restore() below, so drawing done later on this canvas is not
        // turned.
        canvas.save();
        canvas.rotate(ANGLE, bounds.exactCenterX(), bounds.exactCenterY());
        float left = bounds.exactCenterX() - diagonal;
        float top = bounds.exactCenterY() - diagonal;
        int row = 0;
        for (float y = top; y < top + 2 * diagonal; y += stepY, row++) {
            // Odd rows start half a step further left, which staggers the words. For a text 100 px
            // wide at density 2, stepX is 220 and odd rows shift by 110.
            float offset = (row % 2) * stepX / 2;
            for (float x = left - offset; x < left + 2 * diagonal; x += stepX) {
                canvas.drawText(text, x, y, textPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
