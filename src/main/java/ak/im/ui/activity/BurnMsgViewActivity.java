/*
 * Shows one burn-after-reading chat message, text or audio, and removes it once its countdown ends
 * or the view is left. init loads the message by id and either renders its text with emoji spans
 * or plays its audio, and for received messages it starts a BurnTimerThread whose ticks and end
 * are posted to the UI thread. Timer end, the delete icon, screen-off and onPause can each reach
 * destroyMessage, which the destroyed flag guards, and the activity then closes, with explodeView
 * adding a 500 ms particle animation first. While inCall is set, proximity sensor readings switch
 * playback between loudspeaker and earpiece.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import im.ui.view.EmojiconTextView;
import im.ui.view.ExplosionField;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ExpressionUtil;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import countdown.CountDownListener;
import app.event.MessageEvent;
import rx.RxObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class BurnMsgViewActivity extends OldActivity implements SensorEventListener {

    private Context context;
    private ChatMessage message;
    private String msgType;
    private ImageView voiceImage;
    private EmojiconTextView previewText;
    private TextView countdownText;
    /**
     * Set on the first destroyMessage call so later calls from the timer, the delete icon,
     * screen-off or onPause return at once instead of repeating the removal.
     */
    private boolean destroyed;
    /**
     * Keeps init from starting playback or download a second time for the same audio message.
     */
    private boolean audioRequested;
    /**
     * True from timer start until it ends or is cancelled; screen-off and onPause use it to tell a
     * live countdown from one that already finished and destroyed the message.
     */
    private boolean timerRunning;
    /**
     * Set when the peer reports the message destroyed, so the later destroyMessage skips the local
     * removal broadcast, toast and file delete.
     */
    private boolean remoteDestroyed;
    /**
     * Starts true in init; onSensorChanged flips it to track whether audio is routed to the
     * loudspeaker or the earpiece.
     */
    private boolean loudspeakerOn;
    /**
     * Becomes true 200 ms after resume for audio messages and false on pause or playback
     * completion; proximity readings change audio routing only while it is true.
     */
    private boolean inCall;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private BurnTimerThread burnTimer;
    private Handler handler = new Handler();
    /**
     * Default countdown length for text; calcBurnTime replaces it from the content length before
     * the text timer starts.
     */
    public int burnSeconds = 10;
    private ExplosionField explosionField;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Voice-call stream volume read in init and written back when playback completes, on destroy
     * and when switching back to loudspeaker; -1 until init reads it.
     */
    private int originalVolume = -1;

    // Counts down once per second, reporting each tick to the listener
    private class BurnTimerThread extends Thread {
        private int remainingSeconds;
        private CountDownListener callback;
        /**
         * Checked only at the top of each loop pass, so a cancel takes effect within about one
         * second.
         */
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            Log.d("BurnMsgViewActivity", "BurnTimerThread start");
            // With remainingSeconds 3 the listener gets ticks 3, 2, 1 about a second apart, then
            // onEnd; a start value of 0 or less goes straight to onEnd.
            while (remainingSeconds > 0) {
                // A cancel arriving during the last sleep is not seen, because the count reaches 0
                // and the loop exits to onEnd instead of onCancel.
                if (cancelled) {
                    callback.onCancel();
                    Log.d("BurnMsgViewActivity", "BurnTimerThread cancel");
                    return;
                }
                callback.onTick(remainingSeconds);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                remainingSeconds--;
            }
            // Runs on this background thread, so listeners must hop to the UI thread before
            // touching views.
            callback.onEnd();
            Log.d("BurnMsgViewActivity", "BurnTimerThread end");
        }

        private BurnTimerThread(int remainingSecond, CountDownListener listener) {
            this.cancelled = false;
            this.remainingSeconds = remainingSecond;
            this.callback = listener;
        }
    }

    /**
     * Closes the view on screen-off, on a peer destroy of this same message, on a request to close
     * the sender's copy, or when the sender's key changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d("BurnMsgViewActivity", "receive lock screen broadcast");
                // Mirrors onPause: with no timer yet, as for audio before playback or any sent
                // message, destroy now; with a live timer, cancel it then destroy; a finished
                // timer has already destroyed the message.
                if (!message.getDestroy().equals("never_burn")) {
                    if (burnTimer == null) {
                        destroyMessage();
                    } else if (timerRunning) {
                        burnTimer.cancel();
                        destroyMessage();
                    }
                    timerRunning = false;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                finishNoAnim();
            } else if (BroadcastActions.ACTION_BURN_MSG_DESTROYED.equals(action)) {
                // The destroy command carries the affected message; it is matched against this one
                // by unique id so other burn messages do not close this view.
                ChatMessage cmd = intent.getParcelableExtra("message.prop.type.chat");
                if (message == null || cmd == null) {
                    return;
                }
                if (message.getUniqueId().equals(cmd.getUniqueId())) {
                    Log.d("BurnMsgViewActivity", "receive destroy msg cmd:" + cmd);
                    getIBaseActivity().showToast(ResourceUtils.getString(c, R.string.content_had_destoried));
                    // Must be set before finishNoAnim, because finishing leads to onPause, which
                    // calls destroyMessage and reads this flag.
                    remoteDestroyed = true;
                    finishNoAnim();
                }
            } else if (BroadcastActions.ACTION_CLOSE_SENT_BURN_MSG.equals(action)) {
                // Only the sender's view of a burn message reacts; a received message stays open.
                if (message.getDir().equals("send_message")) {
                    finishNoAnim();
                }
            } else if (BroadcastActions.ACTION_USER_KEY_MODIFIED.equals(intent.getAction())) {
                String aimCharId = intent.getStringExtra("aim_user");
                Log.d("BurnMsgViewActivity", "modify user key,jid:" + aimCharId);
                // Closes the view when the changed key belongs to the user who sent the shown
                // message.
                if (aimCharId.equals(message.getFrom())) {
                    finishNoAnim();
                }
            }
        }
    };

    /**
     * Only text and audio views are exploded; clearing the click listener stops a second tap from
     * starting another explosion, and the activity closes 500 ms later either way.
     */
    private void explodeView() {
        if ("text".equals(msgType)) {
            explosionField.explode(previewText);
            previewText.setOnClickListener(null);
        } else if ("audio".equals(msgType)) {
            explosionField.explode(voiceImage);
            voiceImage.setOnClickListener(null);
        }
        handler.postDelayed(()->onExplodeFinished(), 500);
    }

    private void destroyMessage() {
        if (destroyed) {
            Log.w("BurnMsgViewActivity", "had destroy.");
            return;
        }
        destroyed = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Only a received copy not already destroyed by the peer is removed locally; for a sent
        // message the call just stops playback and marks the message destroyed.
        if (message.getDir().equals("recv_message") && !remoteDestroyed) {
            Log.d("BurnMsgViewActivity", "remove message uid " + message.getUniqueId());
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.message_had_destoried));
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_BURN_MSG_REMOVED);
            // Sends the whole message object so listeners can identify which burn message was
            // removed.
            intent.putExtra("immessage.receipts.key.message", message);
            sendBroadcast(intent);
            MessageManager.getInstance().hideBurMessageById(message);
            EventBus.getDefault().post(new MessageEvent(message));
            // Audio messages also lose their local file; a missing file is skipped and a failed
            // delete is only logged.
            if (message.getType().equals("audio")) {
                File file = new File(message.getAttachment().getSrcUri());
                if (file.exists()) {
                    boolean result = file.delete();
                    Log.d("BurnMsgViewActivity", "file: " + file + "," + result);
                }
            }
        }
    }

    private void onExplodeFinished() {
        finishNoAnim();
    }

    /**
     * Tapping the background closes the view only for the sender; a receiver has to wait for the
     * countdown or use the delete icon.
     */
    private void onBurnViewClick(View view) {
        if (message.getDir().equals("send_message")) {
            finish();
        }
    }

    /**
     * Tapping the text explodes it only for the sender; for a receiver the tap does nothing and
     * the timer decides.
     */
    private void onPreviewClick(View view) {
        if (message.getDir().equals("send_message")) {
            explodeView();
        }
    }

    /**
     * Destroys first so the message is gone even if the activity closes before the 500 ms
     * explosion delay runs out.
     */
    private void onDeleteClick(View view) {
        destroyMessage();
        explodeView();
    }

    /**
     * Runs on the io scheduler as the Observable source: the blocking download happens first, then
     * the same message is emitted once and the stream completes.
     */
    private void downloadAudio(ObservableEmitter<ChatMessage> emitter) {
        FileUtil.downloadAudioAttachment(message);
        emitter.onNext(message);
        emitter.onComplete();
    }

    private void setInCall() {
        inCall = true;
    }

    private void playAudio(final ChatMessage msg, String audioFile) {
        // Vault paths are copied to a temp file on the io thread, since MediaPlayer is given a
        // plain file path.
        Observable.just(audioFile).map(path -> {
            if (FileUtil.isVaultPath(path)) {
                File tempFile = FileUtil.copyVaultFileToTemp(path);
                return tempFile.getAbsolutePath();
            }
            return path;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<String>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.broken_media_file));
                finishNoAnim();
            }

            @Override
            public void onNext(String filePath){
                Attachment attachment = msg.getAttachment();
                if (attachment == null) {
                    Log.e("BurnMsgViewActivity", "the message attachment is null");
                    return;
                }
                String dir = message.getDir();
                // The countdown label is shown only to the receiver, matching startCountdown,
                // which times only received messages.
                if (dir.equals("recv_message")) {
                    countdownText.setVisibility(View.VISIBLE);
                }
                try {
                    GardeRexUtils.muteAudioFocus(BurnMsgViewActivity.this, true);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // The burn countdown equals the recorded audio length, so a 12-second clip
                    // starts a 12-second timer begun right after playback starts.
                    int countSeconds = attachment.getAudioLength();
                    // reset is needed before setDataSource so the shared player can be reused
                    // after an earlier stop or error.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    startCountdown(countSeconds);
                    // The completion listener is attached after start; any failure from reset
                    // through start shows the broken-media toast and closes the view.
                    mediaPlayer.setOnCompletionListener( mp -> onPlayerCompleted(mp));
                } catch (Exception e) {
                    e.printStackTrace();
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.broken_media_file));
                    finishNoAnim();
                }
            }

            // Undoes the playback setup once the clip ends: voice-call volume goes back to its
            // saved value, audio focus is released, and proximity switching stops.
            private void onPlayerCompleted(MediaPlayer mp) {
                resetReceiverVolume();
                GardeRexUtils.muteAudioFocus(BurnMsgViewActivity.this, false);
                inCall = false;
            }
        });

    }

    /**
     * Downloads on the io thread, then plays on the main thread. Errors show the broken-media
     * toast and close the view.
     */
    private void onAudioAttachmentReceive(final ChatMessage msg, final String audioFile) {
        Observable<ChatMessage> observable = Observable.create(this::downloadAudio);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ChatMessage>() {
            @Override
            public void onComplete() {
                Log.i("BurnMsgViewActivity", "download attachment over");
            }

            @Override
            public void onError(Throwable e) {
                Log.w("BurnMsgViewActivity", "on error");
                if (e != null) {
                    e.printStackTrace();
                }
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.broken_media_file));
                finishNoAnim();
            }

            @Override
            public void onNext(ChatMessage attachment) {
                // The emitted value is not used; the path captured by init is played after the
                // download finishes.
                playAudio(message, audioFile);
            }
        });
    }

    /**
     * The frame animation loops until the activity closes, since it is not tied to playback
     * completion.
     */
    private void showVoiceAnim() {
        previewText.setVisibility(View.INVISIBLE);
        AnimationDrawable voiceAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.burn_voice_play_anim);
        voiceAnimation.setOneShot(false);
        voiceImage.setBackgroundDrawable(voiceAnimation);
        voiceImage.setVisibility(View.VISIBLE);
        voiceAnimation.start();
    }

    private void resetReceiverVolume() {
        if (audioManager == null) {
            Log.w("BurnMsgViewActivity", "audio manager is null");
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
        Log.d("BurnMsgViewActivity", "resetReceiverVolume  mCurrentVolume: " + originalVolume);
    }

    /**
     * Each expression counts as three characters in the content, so its length is reduced by 3 per
     * expression: 40 characters with 4 expressions gives 28, which falls in the 16 to 30 band and
     * sets burnSeconds to 10.
     */
    private void calcBurnTime(int motionCount) {
        String content = message.getContent();
        int length = content.length();
        length = length - 3 * motionCount;
        Log.w("BurnMsgViewActivity", "original text content length:" + content.length() + ",motion count:" + motionCount+",charCount:"+length);
        // Bands are lower-exclusive and upper-inclusive; empty or expression-only content gives 0
        // or less and lands in the 2-second band.
        if (length <= 6) {
            burnSeconds = 2;
        } else if (length > 6 && length <= 15) {
            burnSeconds = 5;
        } else if (length > 15 && length <=30) {
            burnSeconds=10;
        } else if (length > 30 && length <= 50) {
            burnSeconds = 20;
        } else if (length > 50 && length <= 100) {
            burnSeconds = 30;
        } else if (length > 100 && length <= 150) {
            burnSeconds = 40;
        } else if (length > 150 && length <= 200) {
            burnSeconds = 50;
        } else if (length > 200) {
            burnSeconds = 60;
        }
    }

    /**
     * Used for audio only; sent messages get no timer, so burnTimer stays null and leaving the
     * view destroys them at once.
     */
    private void startCountdown(int second) {
        if (message.getDir().equals("recv_message")) {
            burnTimer = new BurnTimerThread(second, new CountDownListener() {

                @Override
                public void onTick(final int leftSecond) {
                    runOnUiThread(()->showRemaining(leftSecond));
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onEnd() {
                    timerRunning = false;
                    runOnUiThread(()->onFinished());
                }

                private void onFinished() {
                    countdownText.setVisibility(View.INVISIBLE);
                    // For audio the message is destroyed before the explosion starts, which also
                    // stops any playback still running.
                    destroyMessage();
                    explodeView();
                }

                private void showRemaining(int leftSecond) {
                    countdownText.setText(ResourceUtils.getString(context,R.string.number, leftSecond));
                }
            });
            burnTimer.start();
            timerRunning = true;
        }
    }

    /**
     * Passing 0 for both animations closes the activity without a transition.
     */
    private void finishNoAnim() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void init() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read before any volume change so the user's voice-call level can be put back later.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        destroyed = false;
        Intent intent = getIntent();
        String msgId = intent.getStringExtra("message.im.key");
        // The message is taken from MessageManager's temporary store by the id in the intent; an
        // unknown id closes the activity before any view or receiver is set up.
        message = MessageManager.getTmpMsg(msgId);
        if (message == null) {
            Log.w("BurnMsgViewActivity", "message is null");
            finish();
            return;
        }
        context = this;
        loudspeakerOn = true;
        findViewById(R.id.burn_msg_layout).setOnClickListener(view->onBurnViewClick(view));
        voiceImage = (ImageView) findViewById(R.id.voice_play_img);
        countdownText = (TextView) findViewById(R.id.title);
        previewText = (EmojiconTextView) findViewById(R.id.preview_text);
        previewText.setOnClickListener(view->onPreviewClick(view));
        ImageView deleteIcon = (ImageView) findViewById(R.id.edit_delete_icon);
        deleteIcon.setOnClickListener(view->onDeleteClick(view));
        msgType = message.getType();
        if ("text".equals(msgType)) {
            previewText.setVisibility(View.VISIBLE);
            // Emoji are drawn at scale 100 on screens at least 1080 wide and at 80 otherwise.
            int scale = 80;
            if (ScreenUtils.screenWidth() >= 1080) {
                scale = 100;
            }
            SpannableString span = ExpressionUtil.getExpressionString(context, message.getContent(), scale);
            // The expression count from the rendered span feeds calcBurnTime, so burnSeconds is
            // set before the text timer below reads it.
            calcBurnTime(ExpressionUtil.getMotionCount(span, 0));
            previewText.setAutoLinkMask(15);
            previewText.setMovementMethod(LinkMovementMethod.getInstance());
            previewText.setText(span);
        } else if ("audio".equals(msgType)) {
            previewText.setVisibility(View.INVISIBLE);
        }
        if ("audio".equals(msgType)) {
            String audioFile = message.getAttachment().getSrcUri();
            Log.i("BurnMsgViewActivity", "burn audio uri:" + audioFile);
            if (!audioRequested) {
                if (audioFile != null) {
                    // A local path that passes the check is played directly; otherwise the
                    // attachment is downloaded first and played when the download emits.
                    if (FileUtil.checkPathValid(audioFile)) {
                        playAudio(message, audioFile);
                    } else {
                        onAudioAttachmentReceive(message, audioFile);
                    }
                    audioRequested = true;
                }
                // The animation starts even when the source uri is null, in which case nothing is
                // played or downloaded.
                showVoiceAnim();
            }
        } else {
            // Text countdown runs only for a received message; a sent message stays until tapped
            // or closed.
            if (!timerRunning && message.getDir().equals("recv_message")) {
                countdownText.setVisibility(View.VISIBLE);
                burnTimer = new BurnTimerThread(burnSeconds, new CountDownListener() {
                    @Override
                    public void onTick(final int leftSecond) {
                        runOnUiThread(() -> showRemaining(leftSecond));
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onEnd() {
                        timerRunning = false;
                        runOnUiThread(()->onFinished());
                    }

                    private void onFinished() {
                        countdownText.setVisibility(View.INVISIBLE);
                        explodeView();
                        destroyMessage();
                    }

                    private void showRemaining(int leftSecond) {
                        countdownText.setText(ResourceUtils.getString(context,R.string.number, leftSecond));
                    }
                });
                burnTimer.start();
                timerRunning = true;
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(BroadcastActions.ACTION_CLOSE_SENT_BURN_MSG);
        filter.addAction(BroadcastActions.ACTION_USER_KEY_MODIFIED);
        filter.addAction(BroadcastActions.ACTION_BURN_MSG_DESTROYED);
        // Registered last, after the early return for a missing message, so onDestroy may run with
        // no receiver registered.
        GardeRexUtils.registerNewReceiver(this, receiver, filter);
    }

    private void adjustReceiverVolume() {
        if (audioManager == null) {
            Log.w("BurnMsgViewActivity", "audio manager is null");
            return;
        }
        // The earpiece stream is set to the maximum of the music stream, not of its own stream.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        Log.d("BurnMsgViewActivity", "adjustReceiverVolume STREAM_VOICE_CALL  " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    private void restoreVoiceCallVolume() {
        if (audioManager == null) {
            Log.w("BurnMsgViewActivity", "audio manager is null");
            return;
        }
        // Same write as resetReceiverVolume without the log, used when switching back to
        // loudspeaker.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        if (!AKApplication.isAppDebug()) {
            // FLAG_SECURE blocks screenshots and screen recording of the message in non-debug
            // builds.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_burn_layout);
        // Attached before init because text timers and the delete icon can trigger explodeView.
        explosionField = ExplosionField.attach2Window(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GardeRexUtils.muteAudioFocus(BurnMsgViewActivity.this, false);
        try {
            // Wrapped in try because unregistering a receiver that was never registered throws, as
            // when init closed early for a missing message.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The player is released after the receiver is removed, so no late broadcast can call
        // isPlaying on a released player.
        mediaPlayer.release();
        resetReceiverVolume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the message is replaced; views, msgType, timer and playback stay as init set them
        // for the earlier message.
        setIntent(intent);
        String msgId = intent.getStringExtra("message.im.key");
        message = MessageManager.getTmpMsg(msgId);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        inCall = false;
        // Listener removed on every pause and added again in onResume.
        sensorManager.unregisterListener(this);
        // Any pause ends the view: unless the message is marked never_burn it is destroyed as on
        // screen-off, and the activity then closes.
        if (!message.getDestroy().equals("never_burn")) {
            if (burnTimer == null) {
                destroyMessage();
            } else if (timerRunning) {
                burnTimer.cancel();
                destroyMessage();
            }
            timerRunning = false;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        finishNoAnim();
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if ("audio".equals(message.getType())) {
            // The 200 ms delay keeps the first proximity readings after resume from switching
            // audio routing.
            handler.postDelayed(()-> setInCall(), 200);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        float range = proximitySensor.getMaximumRange();
        // These readings mean nothing is close to the proximity sensor: use the loudspeaker
        if (distance == 5.0 || distance == 7.0 || distance == 10.0 || Math.abs(distance - 5.000305) < 1.0E-6 || Math.abs(distance - range) < 1.0E-6) {
            // Switches back only from earpiece mode during playback, so repeated far readings do
            // not repeat the toast.
            if (inCall && !loudspeakerOn) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                restoreVoiceCallVolume();
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.loudspeaker_mode));
                loudspeakerOn = true;
            }
        } else if (inCall) {
            Log.i("BurnMsgViewActivity", "onSensorChanged set mode_incall");
            audioManager.setSpeakerphoneOn(false);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            adjustReceiverVolume();
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.telephone_receiver_mode));
            loudspeakerOn = false;
        }
    }
}
