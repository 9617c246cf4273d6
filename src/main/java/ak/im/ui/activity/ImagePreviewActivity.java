/*
 * Shows one chat message's image full screen and, when the screen closes for good, destroys a
 * received burn-after-read message. onCreate looks the message up by its key, decides once whether
 * it must burn, and builds a single tappable ImageView filled by loadImage. onDestroy relies on
 * the message and burnOnClose set in onCreate. It deletes the message locally, queues a
 * "destroy_receipts" control message back to the sender, and posts a MessageEvent.
 */
package ak.im.ui.activity;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import app.event.MessageEvent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the image of one message full screen; "message.im.key" names the message by unique id.
 * A received burn-after-read image (opened with "start_mode_key" from the left side) is destroyed
 * when the screen closes, here and for its sender.
 */
public class ImagePreviewActivity extends ActivitySupport {
    private static final String TAG = "ImagePreviewActivity";
    protected ChatMessage message;
    private boolean burnOnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key or unknown message gives null, and the screen closes before any view is
        // built.
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (message == null) {
            Log.w(TAG, "no message to preview");
            finish();
            return;
        }
        // All three must hold; a missing extra reads as false or null, so the flag stays false. An
        // image tagged "right" never burns.
        burnOnClose = getIntent().getBooleanExtra("start_mode_key", false)
                && "left".equals(getIntent().getStringExtra("burn_message_left_or_right_tag"))
                && "burn_after_read".equals(message.getDestroy());
        ImageView image = new ImageView(this);
        image.setId(app.im.R.id.image_preview_view);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A tap anywhere on the image closes the screen.
        image.setOnClickListener(v -> finish());
        Bitmap bitmap = loadImage(message);
        // When nothing decodes, the view stays plain black.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        setContentView(image);
    }

    /** The original image when it is here, else its thumbnail. */
    static Bitmap loadImage(ChatMessage message) {
        Attachment att = message == null ? null : message.getAttachment();
        if (att == null) {
            return null;
        }
        // Prefers the full source image and falls back to the thumbnail when the source path is
        // not valid.
        String path = FileUtil.checkPathValid(att.getSrcUri()) ? att.getSrcUri() : att.getThumbUri();
        // decodeFile returns null for a file it cannot decode, so callers get null in that case
        // too.
        return FileUtil.checkPathValid(path) ? BitmapFactory.decodeFile(path) : null;
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when Android recreates the screen, for instance on rotation, so the
        // image burns only on a real close; message is non-null here because burnOnClose is only
        // set after the null check.
        if (burnOnClose && isFinishing()) {
            String uid = message.getUniqueId();
            MessageManager.getInstance().delMessageByUniqueId(uid);
            // The control message is sent later on the sender's handler, after the local delete;
            // the lambda still holds the message object for its sender and chat type.
            MessageManager.addHandlerIntoSender(() -> MessageManager.sendCtrlMessage(message.getFrom(),
                    "destroy_receipts", uid, message.getChatType()));
            EventBusUtils.sendEvent(new MessageEvent(message));
        }
        super.onDestroy();
    }
}
