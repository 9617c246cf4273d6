package ak.im.utils;

import app.im.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Blurring of bitmaps, and the pictures of the anti-screenshot preview: the frames that show an
 * image coming into focus, and the hint drawn over it.
 */
public final class BitmapUtils {
    /** Frames from the blurred picture to the sharp one. */
    static final int FRAME_COUNT = 8;
    /** The blurred picture is made at this fraction of the size, which blurs more for less work. */
    private static final int BLUR_DOWNSCALE = 4;
    private static final int BLUR_RADIUS = 12;

    private BitmapUtils() {
    }

    /**
     * The bitmap blurred with a box blur of the radius, run three times (close to a gaussian).
     * With canReuseInBitmap the pixels are written into the bitmap itself when it is mutable.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (sentBitmap == null) return null;
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
                : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, radius, true);
            boxBlur(tmp, pix, w, h, radius, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One pass of a box blur along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                int k = Math.min(Math.max(i, 0), len - 1);
                int p = src[horizontal ? line * w + k : k * w + line];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                dst[horizontal ? line * w + i : i * w + line] =
                        ((int) (a / count) << 24) | ((int) (red / count) << 16) | ((int) (g / count) << 8) | (int) (b / count);
                int out = Math.min(Math.max(i - r, 0), len - 1);
                int in = Math.min(i + r + 1, len - 1);
                int po = src[horizontal ? line * w + out : out * w + line];
                int pi = src[horizontal ? line * w + in : in * w + line];
                a += (pi >>> 24) - (po >>> 24);
                red += ((pi >> 16) & 0xff) - ((po >> 16) & 0xff);
                g += ((pi >> 8) & 0xff) - ((po >> 8) & 0xff);
                b += (pi & 0xff) - (po & 0xff);
            }
        }
    }

    /** A strongly blurred copy of the bitmap, of the same size. */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = Math.max(1, bitmap.getWidth() / BLUR_DOWNSCALE);
        int h = Math.max(1, bitmap.getHeight() / BLUR_DOWNSCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        Bitmap blurred = doBlur(small, BLUR_RADIUS, small != bitmap);
        return Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * The frames of the picture coming into focus: the blurred one with the sharp one drawn over
     * it ever more opaque, ending with the sharp picture. Null when either bitmap is missing.
     */
    public static List<Bitmap> getImageFrames(Bitmap sharp, Bitmap blurred, Context context) {
        if (sharp == null || blurred == null) return null;
        List<Bitmap> frames = new ArrayList<>();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = Bitmap.createBitmap(sharp.getWidth(), sharp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawBitmap(blurred, null, new RectF(0, 0, frame.getWidth(), frame.getHeight()), null);
            paint.setAlpha(255 * i / (FRAME_COUNT - 1));
            canvas.drawBitmap(sharp, 0, 0, paint);
            frames.add(frame);
        }
        return frames;
    }

    /** The hint drawn over the preview: "hold to view" on a dark rounded label. */
    public static Bitmap makeIcon(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        String text = context.getString(R.string.utils_noshot_hold_to_view);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        float pad = 12 * density;
        int w = (int) (textPaint.measureText(text) + 2 * pad);
        int h = (int) (textPaint.getFontSpacing() + 2 * pad);
        Bitmap icon = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0x99000000);
        canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, bg);
        canvas.drawText(text, pad, pad - textPaint.ascent(), textPaint);
        return icon;
    }
}
