package app.im.modules.dlp;

/** A send that waits until the data-loss-prevention limits of its files are chosen. */
public interface DlpSender {
    void sendFile();
}
