package ak.im.module;

/**
 * An available app update.
 */
public class UpdateBean {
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
}
