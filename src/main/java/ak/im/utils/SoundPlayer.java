/*
 * Wraps a SoundPool and maps names chosen by the caller to loaded sample ids, so sounds can be
 * played by name. Loads are capped at the maxStreams value given to the constructor: each load
 * uses up one slot, and further loads are ignored. play does nothing for unknown names, and
 * release frees the pool.
 */
package ak.im.utils;

import android.content.Context;
import android.media.SoundPool;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {
    private SoundPool soundPool;
    private int ringtoneType = 2;
    private Map soundIds;
    private int streamsLeft;

    public SoundPlayer() {
        this(1, 3);
    }

    public SoundPlayer(int maxStreams) {
        this(maxStreams, 4);
    }

    public SoundPlayer(int maxStreams, int streamType) {
        this.soundPool = new SoundPool(maxStreams, streamType, 1);
        this.streamsLeft = maxStreams;
        this.soundIds = new HashMap();
    }

    public SoundPlayer load(Context context, @NonNull String soundName, @NonNull String soundPath) {
        // With a limit of 3, the fourth load returns this unchanged, so play never finds that
        // name.
        if (this.streamsLeft == 0) {
            return this;
        } else {
            --this.streamsLeft;
            this.soundIds.put(soundName, this.soundPool.load(soundPath, 1));
            return this;
        }
    }

    public SoundPlayer load(Context context, @NonNull String soundName, @RawRes int resId) {
        if (this.streamsLeft == 0) {
            return this;
        } else {
            --this.streamsLeft;
            this.soundIds.put(soundName, this.soundPool.load(context, resId, 1));
            return this;
        }
    }

    public void play(@NonNull String soundName, boolean loop) {
        if (this.soundIds.containsKey(soundName)) {
            // Plays at volume 1.0 on both sides, priority 1 and rate 1.0. A loop value of -1
            // repeats until stopped, and 0 plays once.
            this.soundPool.play((Integer)this.soundIds.get(soundName), 1.0F, 1.0F, 1, loop ? -1 : 0, 1.0F);
        }

    }

    public void release() {
        if (this.soundPool != null) {
            this.soundPool.release();
        }

    }

    public SoundPlayer setRingtoneType(int ringtoneType) {
        this.ringtoneType = ringtoneType;
        return this;
    }
}
