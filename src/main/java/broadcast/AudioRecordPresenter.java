package broadcast;

import android.view.MotionEvent;

/**
 * Records voice messages from the touches on a screen's record button.
 */
public interface AudioRecordPresenter {
    /** 1 when a press may start a recording. */
    int recordFlag();

    void handleRecordDownEvent(MotionEvent event);

    void handleRecordUpEvent(MotionEvent event);

    /** Follows the finger while recording; false when the move was not handled. */
    boolean handleTouchEvent(MotionEvent event);

    /** Whether the recorder takes the back key press. */
    boolean keyDownOff();

    void setKeyDownOff(boolean keyDownOff);

    /** Ends the recording; with send false it is thrown away. */
    void stopRecord(boolean send, boolean byTimeout);

    /** Whether the record button is held down right now. */
    boolean isTouchDown();

    void setTouchDown(boolean touchDown);

    void handleActivityOnPause();

    void handleActivityOnResume();
}
