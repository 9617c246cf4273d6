/*
 * Lays the text out into a StaticLayout exactly as wide as its widest line and reports that
 * layout's size as the intrinsic size. Each setter that changes layout (text, size, alignment)
 * calls measure, which rebuilds the layout and bounds and requests a redraw. Colour, alpha and the
 * colour filter only change the paint. draw places the layout inside whatever bounds it is given,
 * centred vertically and placed horizontally by the alignment.
 */
package im.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a text (one line, or several on its line breaks), sized to the text. Used
 * to show a mention as a single chip inside an input.
 */
public class TextDrawable extends Drawable {
    private final Resources resources;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;
    private final Rect textBounds = new Rect();

    public TextDrawable(Context context) {
        resources = context.getResources();
        paint.density = resources.getDisplayMetrics().density;
        paint.setColor(0xFF000000);
        // Sets the 15 sp default and builds the first layout, so layout is set before any draw.
        setTextSize(15);
    }

    public void setText(CharSequence text) {
        // Null becomes empty, so measure can always take a length.
        this.text = text == null ? "" : text;
        measure();
    }

    /** The size in scaled pixels (sp). */
    public void setTextSize(float size) {
        // Turns sp into pixels, so 15 sp at font scale 1 and density 2 becomes 30 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.getDisplayMetrics()));
        measure();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment align) {
        if (alignment != align) {
            alignment = align;
            measure();
        }
    }

    private void measure() {
        // Width of the widest line, rounded up so no glyph is cut off.
        int width = (int) Math.ceil(StaticLayout.getDesiredWidth(text, paint));
        // At least 1 px wide, so empty text still builds a layout, whose width then reports as 1.
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1))
                .setAlignment(alignment).setIncludePad(false).build();
        textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return textBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return textBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        // The text is centred vertically in the bounds it was given.
        float dy = bounds.top + (bounds.height() - textBounds.height()) / 2f;
        float dx = bounds.left;
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            // Centre alignment places the text in the middle of wider bounds: bounds 100 wide and
            // text 60 wide give dx = left + 20.
            dx += (bounds.width() - textBounds.width()) / 2f;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            // Opposite alignment puts the text flush with the right edge of the bounds.
            dx += bounds.width() - textBounds.width();
        }
        canvas.translate(dx, dy);
        layout.draw(canvas);
        // Restoring to the saved count keeps the translation out of later drawing on the same
        // canvas.
        canvas.restoreToCount(save);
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
        // Reported as translucent, since only the glyphs are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
