package ak.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Makes images smaller for sending: at most {@link #MAX_SIDE} pixels on the long side, as JPEG.
 */
public final class ImageCompressor {
    /** The long side of a compressed image. */
    static final int MAX_SIDE = 1920;
    static final int JPEG_QUALITY = 80;

    private ImageCompressor() {
    }

    /**
     * Writes the image at srcPath to destPath, fitted within {@link #MAX_SIDE} and then scaled by
     * the two factors, as a JPEG (a GIF is copied as it is). Returns destPath, or null when the
     * image cannot be read or written.
     */
    public static String compress(String srcPath, double widthScale, double heightScale, String destPath) {
        if (ImageUtil.isGifImage(srcPath)) {
            return FileUtil.copyFile(srcPath, destPath) ? destPath : null;
        }
        int[] size = ImageUtil.readBitmapSize(srcPath);
        if (size[0] <= 0 || size[1] <= 0) return null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(size[0], size[1]) / (sample * 2) >= MAX_SIDE) sample *= 2;
        op.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, op);
        if (bitmap == null) return null;
        float fit = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        float sx = (float) (fit * widthScale);
        float sy = (float) (fit * heightScale);
        Bitmap out = bitmap;
        if (sx != 1f || sy != 1f) {
            Matrix m = new Matrix();
            m.postScale(sx, sy);
            out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        boolean saved = saveBitmapFile(out, destPath, Bitmap.CompressFormat.JPEG);
        if (!saved) new java.io.File(destPath).delete();
        if (out != bitmap) out.recycle();
        bitmap.recycle();
        return saved ? destPath : null;
    }

    /** Saves the bitmap as a PNG. */
    public static boolean saveBitmapFile(Bitmap bitmap, String path) {
        return saveBitmapFile(bitmap, path, Bitmap.CompressFormat.PNG);
    }

    /** Saves the bitmap in the format; false when there is no bitmap or it cannot be written. */
    public static boolean saveBitmapFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || path == null) return false;
        java.io.File file = new java.io.File(path);
        java.io.File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            return bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : JPEG_QUALITY, out);
        } catch (java.io.IOException e) {
            Log.w("ImageCompressor", "cannot save " + path + ": " + e.getMessage());
            return false;
        }
    }
}
