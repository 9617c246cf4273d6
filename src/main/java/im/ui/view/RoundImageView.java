/*
 * Builds its clip path and border rectangle in onSizeChanged, and onDraw uses them: the image is
 * drawn inside the clip, then the border is stroked after the clip is restored. Content alpha goes
 * to setImageAlpha, which fades only the image, while the border uses its own paint and so stays
 * opaque. The corner radius is 6dp and the border 2dp.
 */
package im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * Image view with rounded corners. It can draw a border round the image (a selected thumbnail) and
 * show the image faded by a content alpha, while the border stays opaque.
 */
public class RoundImageView extends AppCompatImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private boolean mBorderExist;
    private float contentAlpha = 1.0f;

    public RoundImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        radius = 6 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(ContextCompat.getColor(context, app.im.R.color.views_round_image_border));
        // FIT_CENTER is ImageView's default scale type, so a view left at it, or set to it, is
        // switched to CENTER_CROP and the image fills the rounded frame; any other scale type is
        // kept.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    /** Shows or hides the border round the image. */
    public void setMBorderExist(boolean borderExist) {
        if (mBorderExist != borderExist) {
            mBorderExist = borderExist;
            invalidate();
        }
    }

    /** The opacity of the image, 0 (hidden) to 1 (opaque). */
    public void setContentAlpha(float alpha) {
        // Values outside 0 to 1 are clamped; for example, 1.3 becomes 1 (image alpha 255), and 0.5
        // gives Math.round(127.5), which is 128.
        float clamped = Math.max(0f, Math.min(1f, alpha));
        if (contentAlpha != clamped) {
            contentAlpha = clamped;
            setImageAlpha(Math.round(clamped * 255));
        }
    }

    public float getContentAlpha() {
        return contentAlpha;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets the border by half its stroke so the stroke's outer edge lies on the view's edge;
        // a 2dp stroke at density 2 is 4px, giving a 2px inset.
        float inset = borderPaint.getStrokeWidth() / 2f;
        bounds.set(inset, inset, w - inset, h - inset);
        clip.reset();
        // The clip covers the full view, so the image reaches the edges under the border.
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restoring the clip before the border keeps the clip from affecting the border stroke.
        canvas.restoreToCount(save);
        if (mBorderExist) {
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
    }
}
