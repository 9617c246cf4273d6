package ak.im.module;

/**
 * An available app update.
 */
public class UpdateBean {
    private String downloadUrl;
    private int upgrade;
    private String targetVersion;
    private String akeyId;

    public int getUpgrade() {
        return upgrade;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
