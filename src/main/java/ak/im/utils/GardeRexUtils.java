package ak.im.utils;

import ak.im.service.AKCoreService;
import ak.im.sdk.manager.LogWriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared helpers.
 */
public class GardeRexUtils {
    private static final String TAG = "GardeRexUtils";
    /** Start-up steps slower than this are logged as warnings. */
    private static final long SLOW_STEP_MS = 1000;

    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        Log.e(TAG, "exception:" + sw);
    }

    public static void checkTimeDiff(long diff, String step) {
        if (diff > SLOW_STEP_MS) {
            Log.w(TAG, step + " took " + diff + "ms");
        } else {
            Log.i(TAG, step + " took " + diff + "ms");
        }
    }

    public static void startAKCoreService(Context context) {
        context.startService(new Intent(context, AKCoreService.class));
    }

    /** Registers a receiver for the app's own and system broadcasts. */
    public static Intent registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** Takes audio focus while audio plays so other players pause, and gives it back after. */
    public static void muteAudioFocus(Context context, boolean mute) {
        if (context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (mute) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /** The loudspeaker is for a phone away from the ear: the proximity sensor reads its maximum. */
    public static boolean needSpeakerMode(SensorEvent event, float maximumRange) {
        return event.values[0] >= maximumRange;
    }
}
