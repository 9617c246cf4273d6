package ak.im.blue.firmware;

import java.util.List;

/**
 * Hears the answers of a firmware check, one per module asked about.
 */
public interface UpdateRequestCallback {
    void onRequestComplete(List<UpdateCheckResult> resultList);
}
