/*
 * Looks the message up in MessageManager's temporary store, checks its attachment path, and plays
 * the video full-screen in a VideoView built in code with a media controller. The screen closes
 * when playback ends. For a burn-after-read video tagged "left", onDestroy deletes the local
 * message. It also queues a "destroy_receipts" control message to the message's sender and posts a
 * MessageEvent for it.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import app.event.MessageEvent;
import app.im.R;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of one message; "message.im.key" names the message by unique id. A received
 * burn-after-read video is destroyed when the screen closes, here and for its sender.
 */
public class VideoPreviewActivity extends ActivitySupport {
    private static final String TAG = "VideoPreviewActivity";
    private ChatMessage message;
    /**
     * Decided once in onCreate: true only when the bubble tag is "left" and the message's destroy
     * mode is "burn_after_read".
     */
    private boolean burnOnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        // A missing message or attachment ends the screen before burnOnClose is set, so onDestroy
        // does nothing for it.
        if (message == null || message.getAttachment() == null) {
            Log.w(TAG, "no video to play");
            finish();
            return;
        }
        String path = message.getAttachment().getSrcUri();
        if (!FileUtil.checkPathValid(path)) {
            getIBaseActivity().showToast(R.string.media_file_does_not_exist);
            finish();
            return;
        }
        burnOnClose = "left".equals(getIntent().getStringExtra("burn_message_left_or_right_tag"))
                && "burn_after_read".equals(message.getDestroy());
        VideoView video = new VideoView(this);
        video.setId(app.im.R.id.video_preview_view);
        video.setBackgroundColor(Color.BLACK);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(path);
        // Playing to the end closes the screen, so a burn video is destroyed right after one full
        // viewing.
        video.setOnCompletionListener(mp -> finish());
        setContentView(video);
        video.start();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed without finishing, as on a rotation,
        // so the message is kept in that case.
        if (burnOnClose && isFinishing()) {
            String uid = message.getUniqueId();
            MessageManager.getInstance().delMessageByUniqueId(uid);
            // The receipt is queued on the sender handler rather than sent on this thread; uid is
            // captured now, and the message's sender and chat type are read when it runs.
            MessageManager.addHandlerIntoSender(() -> MessageManager.sendCtrlMessage(message.getFrom(),
                    "destroy_receipts", uid, message.getChatType()));
            EventBusUtils.sendEvent(new MessageEvent(message));
        }
        super.onDestroy();
    }
}
