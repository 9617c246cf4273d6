/*
 * Handles a server discovery response: the server is saved and chosen as the enterprise only when
 * the error code is -1.
 */
package ak.im.ui.activity

import ak.im.module.AKCDiscoverGlobal
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager

object DiscoverServerCallback : (AKCDiscoverGlobal.DiscoverServerResponse) -> Unit {

    override fun invoke(resp: AKCDiscoverGlobal.DiscoverServerResponse) {
        if (resp.error.code == -1) {
            AppConfigManager.getInstance().setAndSaveServerInfo(resp.server)
            // Username and password are read before chooseEnterprise and written back after it, so
            // the saved login survives the enterprise switch.
            val username = AppConfigManager.getInstance().username
            val password = AppConfigManager.getInstance().password
            EnterpriseManager.getInstance().chooseEnterprise(
                    EnterpriseManager.getInstance().parseEnterpriseInfo(resp.server))
            AppConfigManager.getInstance().username = username
            AppConfigManager.getInstance().password = password
        }
    }
}
