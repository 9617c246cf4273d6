package ak.im.module;

import android.net.Uri;

/**
 * A file being uploaded or downloaded, and its progress.
 */
public class TransmissionBean {
    public String id;
    public String name;
    public String url;
    public String urlMd5;
    public String localPath;
    public Uri localUri;
    public String thumbKey;
    public String thumbnailPath;
    public String fileKey;
    public long fileSize;
    public int progress;
    public int status;
    public long startTime;
}
