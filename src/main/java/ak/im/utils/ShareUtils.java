package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Sharing to other apps. The app shares through Android's own chooser, so there is no
 * third-party platform to register.
 */
public final class ShareUtils {
    private static volatile boolean initialized;

    private final Activity activity;
    private final Context context;
    private final int type;
    private final Bitmap bitmap;

    private ShareUtils() {
        this(null, null, 0, null);
    }

    /** Shares text from the activity. */
    public ShareUtils(Activity activity, Context context) {
        this(activity, context, 0, null);
    }

    /** Shares from the activity; a non-null bitmap is shared as the image. */
    public ShareUtils(Activity activity, Context context, int type, Bitmap bitmap) {
        this.activity = activity;
        this.context = context != null ? context : activity;
        this.type = type;
        this.bitmap = bitmap;
    }

    public int getType() {
        return type;
    }

    /**
     * Opens the system chooser to share: the invitation to the app when shareApp is set, followed
     * by the user's id when one is given, and the bitmap as the image when there is one.
     */
    public void startShare(boolean shareApp, String id) {
        if (activity == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (shareApp) {
            text.append(context.getString(app.im.R.string.share_app_text, ak.application.AKApplication.getAppName()));
        }
        if (!TextUtils.isEmpty(id)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(app.im.R.string.share_my_id, id));
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        Uri image = null;
        if (bitmap != null) {
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
            image = path == null ? null : Uri.parse(path);
        }
        if (image != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, image);
        } else {
            send.setType("text/plain");
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, context.getString(app.im.R.string.share_title)));
    }

    public static void initSocializeSharePlatform() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
