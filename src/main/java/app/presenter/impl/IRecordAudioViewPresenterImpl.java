/*
 * Records hold-to-talk voice messages for an AudioRecordHost. handleRecordDownEvent starts a
 * MediaRecorder only for a touch on the record button with microphone permission granted. It
 * writes AMR to a timestamped file in the app's audio folder and schedules the time-limit
 * callback. handleTouchEvent switches cancelling as the finger crosses the cancel line. The
 * release, the timeout or an activity pause all end in stopRecord. That method releases the
 * recorder, then either deletes the file or hands its path and length in seconds to the host's
 * audio sender. A non-null recorder marks a recording in progress, and stopRecord clears it first.
 */
package app.presenter.impl;

import ak.im.ui.activity.IBaseActivityProvider;
import ak.im.utils.Log;
import broadcast.AudioRecordPresenter;
import callback.AudioRecordHost;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message while the screen's record button is held: releasing sends it, sliding
 * above the cancel line throws it away, and a recording that reaches the time limit goes out.
 */
public class IRecordAudioViewPresenterImpl implements AudioRecordPresenter {
    private static final String TAG = "IRecordAudioViewPresenterImpl";
    /** The longest voice message, in seconds. */
    private static final int MAX_SECONDS = 60;
    /** Shorter recordings are not sent. */
    private static final long MIN_MILLIS = 1000;

    private final AudioRecordHost host;
    /**
     * The handler posts on the main looper, so the timeout runs on the UI thread with the touch
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The time limit sends what was recorded, and marks the stop as a timeout so touchDown is left
     * as it is.
     */
    private final Runnable timeout = () -> stopRecord(true, true);

    private MediaRecorder recorder;
    private File recordFile;
    private long startTime;
    /**
     * touchDown is true from a started recording until a release or a non-timeout stop; the host
     * can also set it.
     */
    private boolean touchDown;
    /**
     * keyDownOff is set when a recording starts and cleared by every stopRecord.
     */
    private boolean keyDownOff;
    private boolean cancelling;
    private boolean paused;

    public IRecordAudioViewPresenterImpl(AudioRecordHost host) {
        this.host = host;
    }

    @Override
    public int recordFlag() {
        // Reports 1 only when nothing is recording and the activity is not paused; otherwise 0.
        return recorder == null && !paused ? 1 : 0;
    }

    @Override
    public void handleRecordDownEvent(MotionEvent event) {
        View button = host.getRecordAudioView().recordImage();
        // A press is ignored while a recording runs, and when it lands outside the button.
        if (button == null || recorder != null || !isOnView(button, event)) {
            return;
        }
        Context context = button.getContext();
        // Without permission it asks or shows a toast and returns. The user has to press again
        // after granting.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (host instanceof IBaseActivityProvider) {
                ((IBaseActivityProvider) host).getIBaseActivity().requestPermission(Manifest.permission.RECORD_AUDIO)
                        .subscribe(granted -> Log.i(TAG, "record permission granted:" + granted), e -> Log.w(TAG, "record permission: " + e));
            } else {
                Toast.makeText(context, app.im.R.string.request_audio_permission_main, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        File dir = new File(context.getFilesDir(), "audio");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
            return;
        }
        recordFile = new File(dir, "rec_" + System.currentTimeMillis() + ".amr");
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(recordFile.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot start recording: " + e);
            r.release();
            deleteRecordFile();
            Toast.makeText(context, app.im.R.string.record_audio_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The fields change only after start succeeded, so a failed start leaves the presenter
        // idle.
        recorder = r;
        // elapsedRealtime is monotonic, so a wall-clock change does not alter the measured length.
        startTime = SystemClock.elapsedRealtime();
        touchDown = true;
        keyDownOff = true;
        cancelling = false;
        button.setPressed(true);
        // MAX_SECONDS * 1000L = 60000 ms.
        handler.postDelayed(timeout, MAX_SECONDS * 1000L);
    }

    @Override
    public void handleRecordUpEvent(MotionEvent event) {
        touchDown = false;
        if (recorder != null) {
            // Sends unless the finger was above the cancel line at release.
            stopRecord(!cancelling, false);
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (recorder == null) {
            return false;
        }
        View button = host.getRecordAudioView().recordImage();
        int bound = host.getCancelBound();
        // When the host gives no bound above 0, the button's top edge on screen is used as the
        // cancel line.
        if (bound <= 0 && button != null) {
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            bound = at[1];
        }
        // getRawY is in screen coordinates, like the bound. A smaller Y is higher on screen and
        // means cancel.
        boolean cancel = event.getRawY() < bound;
        // The button's pressed state is updated only when the side of the line changes, not on
        // every move.
        if (cancel != cancelling) {
            cancelling = cancel;
            if (button != null) {
                button.setPressed(!cancel);
            }
        }
        return true;
    }

    @Override
    public boolean keyDownOff() {
        return keyDownOff;
    }

    @Override
    public void setKeyDownOff(boolean keyDownOff) {
        this.keyDownOff = keyDownOff;
    }

    /**
     * Ends the recording in progress. byTimeout says the finger may still be down, so the coming
     * release is only taken as the end of the touch.
     */
    @Override
    public void stopRecord(boolean send, boolean byTimeout) {
        // Removed first so the time limit cannot fire again after a release or a pause.
        handler.removeCallbacks(timeout);
        keyDownOff = false;
        if (!byTimeout) {
            touchDown = false;
        }
        MediaRecorder r = recorder;
        recorder = null;
        View button = host.getRecordAudioView().recordImage();
        if (button != null) {
            button.setPressed(false);
        }
        // The button is still unpressed even when no recording was running.
        if (r == null) {
            return;
        }
        long length = SystemClock.elapsedRealtime() - startTime;
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws when no valid data was captured, and finally releases the
            // recorder either way.
            r.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "nothing was recorded: " + e);
            recorded = false;
        } finally {
            r.release();
        }
        if (!send || !recorded) {
            deleteRecordFile();
            return;
        }
        // A recording shorter than MIN_MILLIS (1000 ms) is deleted with a toast, even if it was
        // meant to be sent.
        if (length < MIN_MILLIS) {
            deleteRecordFile();
            if (button != null) {
                Toast.makeText(button.getContext(), app.im.R.string.record_audio_too_short, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Rounds to the nearest second and caps at MAX_SECONDS. 2499 ms gives 2999 / 1000 = 2,
        // 2500 ms gives 3, and 60600 ms gives 61, capped to 60.
        int seconds = (int) Math.min(MAX_SECONDS, (length + 500) / 1000);
        String path = recordFile.getAbsolutePath();
        // recordFile is cleared before sending so a later deleteRecordFile cannot remove the file
        // being sent.
        recordFile = null;
        host.getAudioSend().sendAudioMessage(path, seconds);
    }

    @Override
    public boolean isTouchDown() {
        return touchDown;
    }

    @Override
    public void setTouchDown(boolean touchDown) {
        this.touchDown = touchDown;
    }

    /** A recording does not go on behind another screen: it is thrown away. */
    @Override
    public void handleActivityOnPause() {
        paused = true;
        if (recorder != null) {
            // Passing touchDown keeps it true when the finger is still down, as after a timeout.
            stopRecord(false, touchDown);
        }
    }

    @Override
    public void handleActivityOnResume() {
        paused = false;
    }

    private void deleteRecordFile() {
        if (recordFile != null && recordFile.exists() && !recordFile.delete()) {
            Log.w(TAG, "cannot delete " + recordFile);
        }
        // recordFile is cleared even when the delete failed.
        recordFile = null;
    }

    private static boolean isOnView(View view, MotionEvent event) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The rect is built in screen coordinates to match the raw touch point.
        Rect r = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        return r.contains((int) event.getRawX(), (int) event.getRawY());
    }
}
