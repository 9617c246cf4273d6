package callback;

import android.view.View;

/**
 * The voice recording panel of a chat screen.
 */
public interface RecordAudioView {
    /** The button the user holds to record. */
    View recordImage();
}
