package ak.im.blue.firmware;

/**
 * Hears whether a firmware download completed.
 */
public interface DownloadCompleteListener {
    void onDownloadComplete(boolean result);
}
