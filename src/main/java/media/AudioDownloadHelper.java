package media;

import ak.im.module.ChatMessage;
import task.AudioDownloadTask;

/**
 * Fetches the audio of a voice message that is not on the device yet.
 */
public final class AudioDownloadHelper {
    private AudioDownloadHelper() {
    }

    /** Starts the download; the message is updated and announced when it is done. */
    public static void downloadAudio(ChatMessage message) {
        AudioDownloadTask.downloadAudio(message);
    }
}
