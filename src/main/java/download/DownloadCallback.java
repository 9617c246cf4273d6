/*
 * Receives a download's file name, its progress reports and its final success or failure.
 */
package download;

/**
 * Follows a file download.
 */
public interface DownloadCallback {
    void receiveFileName(String fileName);

    boolean onRecvProgress(long current, long total, String name);

    void onRecvResult(boolean success, String name, String message);
}
