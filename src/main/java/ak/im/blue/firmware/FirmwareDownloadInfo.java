package ak.im.blue.firmware;

/**
 * Where a newer firmware is downloaded from, its version and its MD5.
 */
public class FirmwareDownloadInfo {
    private String url;
    private String version;
    private String md5;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
