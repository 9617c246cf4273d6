package ak.im.module;

/**
 * The answer to a file upload: the stored name, size and link.
 */
public class UploadFileResult {
    private String mName;
    private long mSize;
    private String completeLink;

    public UploadFileResult() {
    }

    public UploadFileResult(String name, long size, String completeLink) {
        this.mName = name;
        this.mSize = size;
        this.completeLink = completeLink;
    }

    public String getmName() {
        return mName;
    }

    public long getmSize() {
        return mSize;
    }

    public String getCompleteLink() {
        return completeLink;
    }
}
