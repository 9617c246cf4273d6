package ak.im.sdk.manager

import ak.im.module.UpdateBean
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.GardeRexUtils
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

    /**
     * Asks the server (of the id, or the current one) for the newest version; the answer lands in
     * updateBeanLiveData. It asks over HTTP at the server's app address, which answers before a login too.
     */
    @JvmOverloads
    fun checkUpdate(showProgress: Boolean, progressDialog: AKeyPGDialog?, serverId: String = "") {
        Observable.fromCallable {
            val s = EnterpriseManager.getInstance().tmpServer?.takeIf { serverId.isNotEmpty() && it.enterpriseId == serverId }
                ?: AppConfigManager.getInstance().server
            val body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-protobuf"), Garderex.AppUpdateRequest.newBuilder()
                .setVersion(AppConfigManager.getInstance().version).setServerId(serverId).build().toByteArray())
            val request = okhttp3.Request.Builder().url(s.svrUrltype + s.appSrvHost + ":" + s.appSrvPort + "/app/appupdate").post(body).build()
            ak.retrofit.RetrofitUtil.okHttpClient(false, false, 15).newCall(request).execute().use {
                if (!it.isSuccessful) throw java.io.IOException("appupdate: HTTP " + it.code())
                Garderex.AppUpdateResponse.parseFrom(it.body()!!.bytes())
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

    /**
     * Downloads the package of the offered version, going on from a part kept by an earlier try
     * (whose length onAlreadyDownloaded hears first). Progress goes to the callback; at the end
     * onComplete hears 4 after the installer opened, 0 for a server error, 1 for a client error
     * and 2 for an empty package.
     */
    fun startApkDownloadTask(
        activity: IBaseActivity,
        callback: download.DownloadCallback,
        onAlreadyDownloaded: (Long) -> Unit,
        onComplete: (String, Int) -> Unit
    ) {
        val bean = updateBeanLiveData.value
        val url = bean?.downloadUrl
        if (bean == null || url.isNullOrEmpty()) {
            isDownloading = false
            onComplete("no download url", 1)
            return
        }
        val target = packageFile(bean.targetVersion)
        val part = File(target.path + ".part")
        Observable.fromCallable {
            val kept = if (part.isFile) part.length() else 0L
            onAlreadyDownloaded(kept)
            val request = okhttp3.Request.Builder().url(url)
                .apply { if (kept > 0) header("Range", "bytes=$kept-") }.build()
            ak.retrofit.RetrofitUtil.okHttpClient(false, false, 60).newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@fromCallable 0
                val body = response.body() ?: return@fromCallable 0
                val append = kept > 0 && response.code() == 206
                val total = body.contentLength()
                callback.receiveFileName(target.name)
                java.io.FileOutputStream(part, append).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        callback.onRecvProgress(done, total, target.name)
                    }
                }
                if (part.length() == 0L) return@fromCallable 2
                if (!part.renameTo(target)) return@fromCallable 1
                4
            }
        }.subscribeOn(Schedulers.io()).subscribe({ code ->
            Handler(Looper.getMainLooper()).post {
                isDownloading = false
                callback.onRecvResult(code == 4, target.name, null)
                if (code == 4) {
                    var failed = false
                    ensureUpdate(activity, false) { hint, type -> failed = true; onComplete(hint, type) }
                    if (!failed) onComplete("", 4)
                } else {
                    onComplete("download failed", code)
                }
            }
        }, { e ->
            GardeRexUtils.logException(e)
            Handler(Looper.getMainLooper()).post {
                isDownloading = false
                callback.onRecvResult(false, target.name, e.message)
                onComplete(e.message ?: "", 1)
            }
        })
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
