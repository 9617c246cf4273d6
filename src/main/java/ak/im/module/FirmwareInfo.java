/*
 * Holds a firmware file's path, version, type and MD5 digest as strings, each with its own getter
 * and setter. Nothing here reads the file or compares the digest with its contents.
 */
package ak.im.module;

/**
 * A firmware file for a Bluetooth key.
 */
public class FirmwareInfo {
    private String filePath;
    private String version;
    private String type;
    /**
     * Stored as given; this class never computes or checks it against the file.
     */
    private String md5;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
