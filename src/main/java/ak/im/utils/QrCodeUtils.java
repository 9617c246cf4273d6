package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import io.reactivex.Observable;

/**
 * QR codes: the content that names a user or group of this server, and the code's picture.
 */
public final class QrCodeUtils {
    /** Side of a QR code picture in pixels. */
    static final int SIZE = 600;
    /** The page on the app server that a code of a user or group opens. */
    static final String QR_PAGE = "qrcode";

    private QrCodeUtils() {
    }

    /**
     * The content of the code of a user or group ("type"): the app server's QR page with the type
     * and the id, the id encoded in URL-safe base64.
     */
    public static String getQRCodeEncrypedContent(String id, String type) {
        String encoded = Base64.encodeToString((id == null ? "" : id).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return AppConfigManager.getInstance().webPage(QR_PAGE) + "?type=" + Uri.encode(type == null ? "" : type) + "&id=" + encoded;
    }

    /** The picture of the code, made off the caller's thread when subscribed on another. */
    public static Observable<Bitmap> getQRCode(String content) {
        return Observable.fromCallable(() -> {
            Bitmap bitmap = encodeAsBitmap(content, null);
            if (bitmap == null) throw new IllegalStateException("cannot encode the QR code");
            return bitmap;
        });
    }

    /** The code in black on white, with the logo in the middle when one is given; null on failure. */
    public static Bitmap encodeAsBitmap(String content, Bitmap logo) {
        return encode(content, logo, Color.WHITE);
    }

    /** The code in black on a transparent ground, with the logo in the middle when one is given. */
    public static Bitmap encodeAsBitmapT(String content, Bitmap logo) {
        return encode(content, logo, Color.TRANSPARENT);
    }

    private static Bitmap encode(String content, Bitmap logo, int background) {
        if (content == null || content.isEmpty()) return null;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // A logo hides the middle of the code, so it needs the highest error correction.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Log.w("QrCodeUtils", "cannot encode: " + e.getMessage());
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (logo != null) {
            int side = w / 5;
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        }
        return bitmap;
    }
}
