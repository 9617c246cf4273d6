package ak.im.blue.firmware;

/**
 * The answer of a firmware check for one module: -1 not checked, 0 a newer firmware (info),
 * 1 up to date, 2 the key cannot take a newer one.
 */
public class UpdateCheckResult {
    private int result_code = -1;
    private FirmwareDownloadInfo info;

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public FirmwareDownloadInfo getInfo() {
        return info;
    }

    public void setInfo(FirmwareDownloadInfo info) {
        this.info = info;
    }
}
