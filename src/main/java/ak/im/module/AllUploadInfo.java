package ak.im.module;

import android.net.Uri;
import java.io.File;

/**
 * What one file upload needs: the file, where it goes, and what it is.
 */
public class AllUploadInfo {
    /** Names this upload in the results and the error records kept by it. */
    public String id = java.util.UUID.randomUUID().toString();
    public int type;
    public File uploadFile;
    public long uploadFileLen;
    public long originFileLen;
    public String absolutePath;
    public com.asim.protobuf.Garderex.ChatType chatType;
    public boolean isThumb;
    public boolean isEncrypted;
    public Uri uri;
    public String qiNiuKey;
    public String uploadKey;
    public String sessionId;
    public String with;
    public int attType;
    public int width;
    public int height;
    /** What the upload is for (a chat's file, a log ...), as the upload token asks. */
    public com.asim.protobuf.Garderex.RecordType recordType;

    @Override
    public String toString() {
        return "AllUploadInfo{id=" + id + ", type=" + type + ", path=" + absolutePath
                + ", len=" + uploadFileLen
                + ", thumb=" + isThumb + ", encrypted=" + isEncrypted + ", key=" + uploadKey + "}";
    }
}
