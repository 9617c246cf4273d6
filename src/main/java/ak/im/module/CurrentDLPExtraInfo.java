package ak.im.module;

import app.im.modules.dlp.DLPInfo;

/**
 * The file being sent and the data-loss-prevention rule it falls under.
 */
public class CurrentDLPExtraInfo {
    private String filePath;
    private DLPInfo dlpInfo;

    public CurrentDLPExtraInfo(String filePath, DLPInfo dlpInfo) {
        this.filePath = filePath;
        this.dlpInfo = dlpInfo;
    }

    public DLPInfo getDlpInfo() {
        return dlpInfo;
    }
}
