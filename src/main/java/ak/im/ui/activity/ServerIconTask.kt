/*
 * Background task for the launcher activity that downloads a server's enterprise logo only when no
 * file exists yet at its local logo path, so repeated runs skip the download.
 */
package ak.im.ui.activity

import ak.im.module.Server
import ak.im.utils.GardeRexUtils
import ak.im.utils.FileUtil
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File

class ServerIconTask(private val server: Server) : (AnkoAsyncContext<AKeyLauncherActivity>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<AKeyLauncherActivity>) {
        if (!File(FileUtil.getServerLogoPath(server.enterpriseLogo)).exists()) {
            GardeRexUtils.downloadServerIcon(server.enterpriseLogo, server.enterpriseId)
        }
    }
}
