package callback;

/**
 * Sends a recorded voice message.
 */
public interface AudioSendCallback {
    void sendAudioMessage(String uri, int duration);
}
