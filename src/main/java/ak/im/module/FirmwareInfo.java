package ak.im.module;

/**
 * A firmware file for a Bluetooth key.
 */
public class FirmwareInfo {
    private String filePath;
    private String version;
    private String type;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(String type) {
        this.type = type;
    }
}
