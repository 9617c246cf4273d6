package api;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;
import ak.retrofit.RetrofitUtil;

/**
 * Reaches the wallet server, which is the app server's base address.
 */
public final class WealedgerManager {
    private WealedgerManager() {
    }

    public static WealedgerAPI getWealedgerAPI() {
        String base = AppConfigManager.getInstance().getBaseURL();
        return RetrofitUtil.retrofit(base, true, GardeRexUtils.isNeedVerifyCertificate(base),
                ApiClient.DEFAULT_TIMEOUT_SECONDS).create(WealedgerAPI.class);
    }
}
