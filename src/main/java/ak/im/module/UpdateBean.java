/*
 * A plain holder of an app update's details, filled through setters and read through getters, with
 * no checks or logic between them.
 */
package ak.im.module;

/**
 * An available app update.
 */
public class UpdateBean {
    private String downloadUrl;
    private int upgrade;
    private String targetVersion;
    /**
     * No setter exists for akeyId, so none of the methods shown here ever changes it.
     */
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

    /** The title and notes of the release, the package size as shown, and the release time in seconds. */
    private String releaseTitle = "";
    /**
     * These start as "" so their getters give an empty string rather than null until a setter is
     * called, though a setter may still store null.
     */
    private String releaseNotes = "";
    private String packageSize = "";
    /**
     * Defaults to 0 when never set.
     */
    private long updateTime;

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
