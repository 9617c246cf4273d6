package contract;

import ak.im.module.WebFileDownloadModel;

/**
 * A screen that lists web file downloads and follows their progress.
 */
public interface DownloadView {
    void addDownloadBean(WebFileDownloadModel bean);

    void refreshDownloadProgress(String url, int percent, long totalSize, long downloadedSize);

    void refreshDownloadState(WebFileDownloadModel bean);
}
