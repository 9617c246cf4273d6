package ak.im.module;

/**
 * A cloud storage bucket that files can be uploaded to.
 */
public class CloudData {
    private String cloud_type;
    private String bucket_name;

    public String getCloud_type() {
        return cloud_type;
    }

    public String getBucket_name() {
        return bucket_name;
    }
}
