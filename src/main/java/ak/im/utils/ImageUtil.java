package ak.im.utils;

import app.resources.Md5Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

/**
 * Images on disk and in memory: kinds, sizes, scaling, rotation, saving, thumbnails of videos,
 * and the names and paths the app keeps images under.
 */
public final class ImageUtil {
    /** Longest file name kept as it is; longer ones are shortened to a digest. */
    private static final int MAX_FILE_NAME_LENGTH = 100;
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif"};

    private ImageUtil() {
    }

    private static String plainPath(String path) {
        if (path == null) return null;
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    private static byte[] head(String path, int n) {
        byte[] buf = new byte[n];
        try (InputStream in = new FileInputStream(plainPath(path))) {
            int read = in.read(buf);
            return read == n ? buf : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** True for a file that starts as a GIF does ("GIF8"). */
    /** Sets up a view for long and large images: fits inside, zooms up to 10x, 2x on double tap. */
    public static void configScaledImageView(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView view) {
        view.setMinimumScaleType(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        view.setMaxScale(10f);
        view.setDoubleTapZoomScale(2f);
        view.setDoubleTapZoomStyle(com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
    }

    public static boolean isGifImage(String path) {
        byte[] h = path == null ? null : head(path, 4);
        return h != null && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8';
    }

    public static boolean isGifImage(File file) {
        return file != null && isGifImage(file.getAbsolutePath());
    }

    /** True for a BMP: a file that starts with "BM", or a name that ends with ".bmp". */
    public static boolean isBmp(String uri) {
        if (uri == null) return false;
        if (uri.toLowerCase(Locale.US).endsWith(".bmp")) return true;
        byte[] h = head(uri, 2);
        return h != null && h[0] == 'B' && h[1] == 'M';
    }

    /** True for a file that decodes as an image, or whose name has an image extension. */
    public static boolean isImage(String path) {
        if (path == null) return false;
        String lower = path.toLowerCase(Locale.US);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        int[] size = readBitmapSize(path);
        return size[0] > 0 && size[1] > 0;
    }

    /** Width and height of the image file, without decoding its pixels; 0, 0 when unreadable. */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(plainPath(path), op);
        return new int[]{Math.max(op.outWidth, 0), Math.max(op.outHeight, 0)};
    }

    /** The bitmap scaled to fit within width x height, keeping its aspect; null for null. */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale == 1f) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap scaled to exactly width x height. */
    public static Bitmap zoomBitmapV2(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap turned clockwise by the angle in degrees. */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        if (bitmap == null || angle % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Saves the bitmap as a JPEG; throws when it cannot be written. */
    public static void saveImage(Bitmap bitmap, String path) {
        saveImage(bitmap, path, true);
    }

    /** Saves the bitmap, as a JPEG or else as a (lossless) PNG; throws when it cannot be written. */
    public static void saveImage(Bitmap bitmap, String path, boolean jpeg) {
        if (bitmap == null || path == null) throw new IllegalArgumentException("no bitmap or path");
        File file = new File(plainPath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            boolean ok = bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 90 : 100, out);
            if (!ok) throw new IOException("cannot encode " + path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(android.content.res.Resources.getSystem(), bitmap);
    }

    /** The drawable resource drawn into a bitmap of its own size. */
    public static Bitmap localDrawableToBitmap(Context context, int resId) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        if (d == null) return null;
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        int w = Math.max(d.getIntrinsicWidth(), 1);
        int h = Math.max(d.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    /** A frame of the video for its thumbnail: the first one, else the system's thumbnail. */
    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(plainPath(path));
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) return frame;
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return ThumbnailUtils.createVideoThumbnail(plainPath(path), MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** Rewrites an image (such as HEIC) in place as a JPEG. */
    public static void changeImageToJpg(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(plainPath(path));
        if (bitmap == null) throw new IllegalStateException("cannot decode " + path);
        saveImage(bitmap, path, true);
        bitmap.recycle();
    }

    /** The local file name of an image stored under the key: the key's last part. */
    public static String getLocalSrcImageNameByKey(String key) {
        if (key == null) return "";
        String name = key.substring(key.lastIndexOf('/') + 1);
        return name.replaceAll("[\\\\:*?\"<>|]", "_");
    }

    /**
     * A local file name for the key that the file system can hold: the key's name, or for a long
     * one its digest with the extension.
     */
    public static String decreaseFileNameLength(String key) {
        String name = getLocalSrcImageNameByKey(key);
        if (name.length() <= MAX_FILE_NAME_LENGTH) return name;
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.length() - dot <= 10 ? name.substring(dot) : "";
        return Md5Utils.MD5Encode(name) + ext;
    }

    /** Where the avatar of the group is kept; callers add a suffix such as a time. */
    public static String generateGroupAvatarAbsolutePath(String groupSimpleName) {
        File dir = new File(FileUtil.getUserFilePath() + "avatar");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator + "group_" + groupSimpleName;
    }

    /**
     * Downloads url to tmpPath on the calling thread, reporting progress to callback (which may
     * cancel by returning true) and then the result. The access token goes with the request when
     * withToken is set; size is the expected length when the server sends none.
     */
    public static void getFileSrcFromUrl(String serverId, String url, long size, int timeoutMs,
                                         download.DownloadCallback callback, String tmpPath,
                                         String accessToken, Boolean withToken) {
        java.io.File target = new java.io.File(tmpPath);
        java.net.HttpURLConnection c = null;
        try {
            java.io.File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                callback.onRecvResult(false, url, "cannot create " + dir);
                return;
            }
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (Boolean.TRUE.equals(withToken) && accessToken != null && !accessToken.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (serverId != null && !serverId.isEmpty()) {
                c.setRequestProperty("X-AK-Server-ID", serverId);
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                callback.onRecvResult(false, url, "HTTP " + code);
                return;
            }
            long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : size;
            long cur = 0;
            try (java.io.InputStream in = c.getInputStream();
                 java.io.OutputStream out = new java.io.FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    cur += n;
                    if (callback.onRecvProgress(cur, total, tmpPath)) {
                        target.delete();
                        callback.onRecvResult(false, url, null);
                        return;
                    }
                }
            }
            callback.onRecvResult(true, url, null);
        } catch (Exception e) {
            Log.w("ImageUtil", "download failed:" + url + "," + e.getMessage());
            target.delete();
            callback.onRecvResult(false, url, null);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
