/*
 * The outline is built once, in onBoundsChange, as a single path; draw only fills that cached
 * path. getPadding reserves arrowHeight on the arrow's side, so the popup's content lies inside
 * the body. A direction other than DIRECTION_TOP puts the arrow at the bottom, and an align other
 * than ALIGN_LEFT measures its offset from the right edge.
 */
package im.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of a popup: a rounded body with a triangular arrow on its top (or bottom) edge that
 * points at the view the popup came from. The arrow's tip sits arrowOffset pixels from the left or
 * right edge, as align says; the drawable pads its content clear of the arrow.
 */
public class PopupArrowDrawable extends Drawable {
    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int direction;
    private final int align;
    private final int arrowOffset;
    private final int arrowWidth;
    private final int arrowHeight;
    private final float cornerRadius;

    public PopupArrowDrawable(int color, int direction, int align, int arrowOffset, int arrowWidth, int arrowHeight) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.direction = direction;
        this.align = align;
        this.arrowOffset = arrowOffset;
        this.arrowWidth = arrowWidth;
        this.arrowHeight = arrowHeight;
        // The corners are rounded by half the arrow height; for example, arrowHeight 12 gives a
        // radius of 6.
        this.cornerRadius = arrowHeight / 2f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        path.reset();
        boolean top = direction == DIRECTION_TOP;
        // The body is the bounds less an arrowHeight strip on the arrow's side; the arrow fills
        // that strip.
        RectF body = new RectF(bounds.left, bounds.top + (top ? arrowHeight : 0),
                bounds.right, bounds.bottom - (top ? 0 : arrowHeight));
        path.addRoundRect(body, cornerRadius, cornerRadius, Path.Direction.CW);
        float tipX = align == ALIGN_LEFT ? bounds.left + arrowOffset : bounds.right - arrowOffset;
        float half = arrowWidth / 2f;
        // Clamps the tip so the whole arrow base stays inside the bounds; for example, bounds 0 to
        // 200 with arrowWidth 20, ALIGN_RIGHT and arrowOffset 4 gives 196, which is clamped to
        // 190.
        tipX = Math.max(bounds.left + half, Math.min(bounds.right - half, tipX));
        Path arrow = new Path();
        if (top) {
            arrow.moveTo(tipX, bounds.top);
            arrow.lineTo(tipX + half, body.top);
            arrow.lineTo(tipX - half, body.top);
        } else {
            arrow.moveTo(tipX, bounds.bottom);
            arrow.lineTo(tipX - half, body.bottom);
            arrow.lineTo(tipX + half, body.bottom);
        }
        arrow.close();
        // The union merges the arrow and body into one outline, so a single fill draws both with
        // no seam.
        path.op(arrow, Path.Op.UNION);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, direction == DIRECTION_TOP ? arrowHeight : 0, 0, direction == DIRECTION_TOP ? 0 : arrowHeight);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the rounded corners and the area beside the arrow are left
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
