package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sharing to other apps. The app shares through Android's own chooser, so there is no
 * third-party platform to register.
 */
public final class ShareUtils {
    /** Shares text (an invitation or an account id). */
    public static final int TYPE_TEXT = 0;
    /** Shares the picture given. */
    public static final int TYPE_IMAGE = 1;

    private static volatile boolean initialized;

    private Activity activity;
    private Context context;
    private int type = TYPE_TEXT;
    private Bitmap bitmap;

    private ShareUtils() {
    }

    public ShareUtils(Activity activity, Context context) {
        this(activity, context, TYPE_TEXT, null);
    }

    public ShareUtils(Activity activity, Context context, int type, Bitmap bitmap) {
        this.activity = activity;
        this.context = context != null ? context : activity;
        this.type = type;
        this.bitmap = bitmap;
    }

    public static void initSocializeSharePlatform() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Opens the chooser: the picture (type 1), or the text; with withAppLink the app's download
     * page follows the text.
     */
    public void startShare(boolean withAppLink, String text) {
        if (type == TYPE_IMAGE && bitmap != null) {
            try {
                File file = new File(FileUtil.getAKCachePath(context), "share_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                GardeRexUtils.shareToPhone(file.getAbsolutePath(), activity);
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
            return;
        }
        StringBuilder body = new StringBuilder(text == null ? "" : text);
        if (withAppLink) {
            if (body.length() > 0) body.append('\n');
            body.append(ak.im.sdk.manager.AppConfigManager.getInstance().webPage("download.html"));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
