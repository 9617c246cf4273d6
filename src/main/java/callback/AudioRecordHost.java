package callback;

/**
 * A screen that records voice messages: its recording panel, where recordings go, and where a
 * slide cancels one.
 */
public interface AudioRecordHost {
    RecordAudioView getRecordAudioView();

    AudioSendCallback getAudioSend();

    /** Where a slide away from the record button starts to cancel the recording. */
    int getCancelBound();
}
