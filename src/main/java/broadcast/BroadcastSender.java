package broadcast;

import java.util.ArrayList;

/**
 * Sends one message to each of the chosen receivers of a broadcast.
 */
public interface BroadcastSender {
    /** "never_burn", "burn_after_read" or "antiShot". */
    String getCurrentBurnMode();

    void handleBurnSwitch(String burnMode);

    void broadcastText(String content, String transform);

    void broadcastCard(String card, String center);

    /** Sends the images in paths; noshotEffect and originTextLen describe an anti-screenshot image. */
    void broadcastImage(ArrayList<String> paths, String noshotEffect, int originTextLen, boolean async);

    /** Prepares and sends the picked images. */
    void handleImage(ArrayList<String> files, String noshotEffect, boolean async);

    void broadcastAudio(String path, int duration);

    void broadcastFile(String filePath);

    void broadcastVideo(ArrayList<String> videoPaths, ArrayList<String> thumbPaths, int order);

    /** The first message of a batch, signed as sign, has been sent. */
    void remindFirstMsgFinished(String sign);
}
