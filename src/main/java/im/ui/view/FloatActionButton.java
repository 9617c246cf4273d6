/*
 * Custom view that draws an icon bitmap, shrunk to 60% of its source size, in its bottom-right
 * corner. The icon comes from the drawable attribute in the two-argument constructor or from
 * setDrawable, and setColor and setShadow configure the fill paint and request a redraw.
 */
package im.ui.view;

import app.im.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class FloatActionButton extends View {
    private int                       color;
    private final Paint               fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint               bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private       Bitmap              icon;

    public FloatActionButton(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the styled drawable; the other two leave icon null until
     * setDrawable is called.
     */
    @TargetApi(13)
    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        final Drawable drawable = ta.getDrawable(R.styleable.FloatingActionButton_drawable);
        ta.recycle();
        if (drawable != null) {
            // The drawable must be a BitmapDrawable for this cast to succeed.
            Bitmap oldbmp = ((BitmapDrawable) drawable).getBitmap();
            Matrix matrix = new Matrix();
            float scaleWidht = 0.6f;
            float scaleHeight = 0.6f;
            int width = oldbmp.getWidth();
            int height = oldbmp.getHeight();

            // Scales both axes by 0.6 with filtering, so a 100x80 source becomes 60x48.
            matrix.postScale(scaleWidht, scaleHeight);
            icon=Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
        }

        setWillNotDraw(false);
        fillPaint.setAntiAlias(true);

        // Paint shadow layers on non-text drawing render only in software on many Android
        // versions, so the view uses a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // queries the display size; the result is not used
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
    }

    public FloatActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画图标
        if (null != icon) {
            // These offsets align the icon's bottom-right corner with the view's: a 60x60 icon in
            // a 120x120 view is drawn at (60, 60).
            int x = getWidth() - this.icon.getWidth();
            int y = getHeight() - this.icon.getHeight();
            canvas.drawBitmap(icon,x,y,bitmapPaint);
        }
    }

    public void setColor(final int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }
    /**
     * Replaces the icon with the same 60% scaling; the resource must be a BitmapDrawable.
     */
    public void setDrawable(final int id) {
        Drawable drawable = getResources().getDrawable(id);
        Bitmap oldbmp = ((BitmapDrawable) drawable).getBitmap();
        Matrix matrix = new Matrix();
        float scaleWidht = 0.6f;
        float scaleHeight = 0.6f;
        int width = oldbmp.getWidth();
        int height = oldbmp.getHeight();

        matrix.postScale(scaleWidht, scaleHeight);
        icon=Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
        invalidate();
    }
    public void setShadow(final float radius, final float dx, final float dy, final int color) {
        fillPaint.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }
}
