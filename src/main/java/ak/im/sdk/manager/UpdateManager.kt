package ak.im.sdk.manager

import ak.im.module.UpdateBean
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.GardeRexUtils
import ak.smack.GarderexCall
import ak.view.AKeyPGDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.asim.protobuf.Garderex
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The app's own updates: asks the server for the newest version, keeps the answer for the
 * screens, and installs a downloaded package.
 */
class UpdateManager private constructor() {
    /** The update the server offers; upgrade 0 when there is none. */
    val updateBeanLiveData = MutableLiveData<UpdateBean>()

    /** Whether the automatic update dialog was shown in this run. */
    var hasShownAuto = false

    var isHasShownAuto: Boolean
        get() = hasShownAuto
        @JvmName("setIsHasShownAuto") set(value) {
            hasShownAuto = value
        }

    /** Whether a package download is running. */
    var isDownloading = false

    /** Where the package of the version goes. */
    private fun packageFile(version: String?): File =
        File(app.im.ContextBroadcaster.get().getExternalFilesDir(null) ?: app.im.ContextBroadcaster.get().filesDir, "update_$version.apk")

    /** Asks the server (of the id, or the current one) for the newest version; the answer lands in updateBeanLiveData. */
    @JvmOverloads
    fun checkUpdate(showProgress: Boolean, progressDialog: AKeyPGDialog?, serverId: String = "") {
        Observable.fromCallable {
            GarderexCall.call("appupdate", Garderex.AppUpdateRequest.newBuilder()
                .setVersion(AppConfigManager.getInstance().version).setServerId(serverId).build()) {
                Garderex.AppUpdateResponse.parseFrom(it)
            }
        }.subscribeOn(Schedulers.io()).subscribe({ r ->
            Handler(Looper.getMainLooper()).post {
                if (showProgress) progressDialog?.dismiss()
                val bean = UpdateBean()
                bean.upgrade = r.upgrade
                bean.targetVersion = r.targetVersion
                bean.downloadUrl = r.url
                updateBeanLiveData.value = bean
            }
        }, { e ->
            GardeRexUtils.logException(e)
            Handler(Looper.getMainLooper()).post { if (showProgress) progressDialog?.dismiss() }
        })
    }

    /** The version's first two parts ("3.2" of "3.2.17"). */
    fun getBigVersion(version: String?): String {
        if (version.isNullOrEmpty()) return ""
        val parts = version.split(".")
        return if (parts.size <= 2) version else parts[0] + "." + parts[1]
    }

    /** Whether the package of the offered version is on this device. */
    fun isTargetVersionDownloaded(bean: UpdateBean?): Observable<Boolean> =
        Observable.fromCallable { bean != null && packageFile(bean.targetVersion).isFile }

    /**
     * Opens the installer on the downloaded package of the offered version; otherwise the
     * callback hears why (1: nothing downloaded).
     */
    fun ensureUpdate(activity: IBaseActivity, silent: Boolean, onFailed: (String, Int) -> Unit) {
        val bean = updateBeanLiveData.value
        val file = packageFile(bean?.targetVersion)
        if (bean == null || !file.isFile) {
            onFailed("no package", 1)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.activity.startActivity(intent)
    }

    /** The manager, under the name the main screen uses. */
    object Holder {
        @JvmStatic
        fun getInstance(): UpdateManager = UpdateManager.getInstance()
    }

    companion object {
        private val INSTANCE by lazy { UpdateManager() }

        @JvmField
        val holder: Holder = Holder

        @JvmStatic
        fun getInstance(): UpdateManager = INSTANCE

        val instance: UpdateManager
            @JvmName("instanceValue") get() = INSTANCE
    }
}
