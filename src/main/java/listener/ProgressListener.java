package listener;

/**
 * Follows the progress of writing a file, such as encrypting it before an upload.
 */
public interface ProgressListener {
    /** progress is the percentage done. */
    void onProgress(long bytesWritten, long totalBytes, int progress);
}
