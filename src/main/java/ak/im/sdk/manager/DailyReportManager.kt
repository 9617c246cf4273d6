/*
 * Gathers device, ROM and account details into a string map and hands it to the statistics posting
 * methods. A single instance is created lazily through a private holder object and reached through
 * either the companion or Holder. postStatisticsOld reads configuration on the calling thread,
 * then builds the map on a background thread. It then switches to the UI thread to add the
 * certificate validity dates and pass the same map to postBasicStatistics and then
 * postExtraStatistics.
 */
package ak.im.sdk.manager

import android.annotation.SuppressLint
import android.os.Build
import ak.im.module.GardeRexX509PrivateCA
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.application.AKApplication
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Locale

/**
 * The constructor is private, so InstanceHolder.INSTANCE is the only instance, and instance and
 * Holder.getInstance() both return it.
 */
class DailyReportManager private constructor() {

    var reportTime = DateUtils.getRightTime()

    /** The manager, under the name the main screen uses. */
    object Holder {
        @JvmStatic
        fun getInstance(): DailyReportManager = instance
    }

    companion object {
        /**
         * The lazy delegate defers touching InstanceHolder until first access.
         */
        val instance: DailyReportManager by lazy { InstanceHolder.INSTANCE }

        @JvmField
        val holder: Holder = Holder
    }

    private object InstanceHolder {
        val INSTANCE: DailyReportManager = DailyReportManager()
    }

    @SuppressLint("CheckResult")
    fun postStatisticsOld() {
        // Language, config manager and enterprise ID are captured before going async; the ID
        // becomes an empty string when no current enterprise is set.
        val language: String = GardeRexUtils.getLan(true)
        val appConfigManager = AppConfigManager.getInstance()
        val current = appConfigManager.mEnterpriseCfg.currentEnterpriseInfo
        val currentEnterpriseID = current?.enterpriseID ?: ""
        doAsync {
            // The lowercased brand is only used as the prefix of a non-empty ROM value.
            val lowerCase = Build.BRAND.lowercase(Locale.getDefault())
            // ROM version comes from vendor-specific system properties, chosen by push type
            var rom = when (AKApplication.getRealPushType()) {
                "huawei" -> {
                    val myName = appConfigManager.getPropValue("hw_sc.build.platform.version")
                    // A HarmonyOS platform version wins; if it is empty, the EMUI version is used
                    // as-is, without the HarmonyOS prefix.
                    if (myName.isEmpty()) appConfigManager.getPropValue("ro.build.version.emui") else "HarmonyOS-$myName"
                }
                "xiaomi" -> {
                    appConfigManager.getPropValue("ro.miui.ui.version.name")
                }
                "oppo" -> {
                    val value = appConfigManager.getPropValue("ro.build.version.oplusrom")
                    // The oplusrom property is tried first, with opporom as the fallback when it
                    // is empty.
                    if (value.isEmpty()) appConfigManager.getPropValue("ro.build.version.opporom") else value
                }
                "vivo" -> {
                    appConfigManager.getPropValue("ro.vivo.os.version")
                }
                "meizu" -> {
                    appConfigManager.getPropValue("ro.build.display.id")
                }
                else -> ""
            }
            // For example, brand "Xiaomi" with MIUI name "V14" gives "xiaomi-V14". An empty result
            // stays empty so that the map entry falls back below.
            rom = if (rom.isEmpty()) rom else "$lowerCase-$rom"
            val map = hashMapOf(
                "current_version" to appConfigManager.version,
                "product_type" to "chatbot",
                "device_system" to "android",
                "device_version" to Build.VERSION.RELEASE,
                "device_language" to language,
                "server_id" to currentEnterpriseID,
                "serial_number" to appConfigManager.mLoginCfg.uuid,
                "user_id" to appConfigManager.getUsername(),
                "manufacturer" to appConfigManager.getPropValue("ro.product.manufacturer"),
                "brand" to appConfigManager.getPropValue("ro.build.product"),
                "rom" to if (rom.isEmpty()) {
                    "android-" + appConfigManager.getPropValue("ro.build.version.release")
                } else {
                    // For an empty ROM the entry becomes "android-" plus the release property,
                    // e.g. "android-13".
                    rom
                },
                "cpu" to appConfigManager.getPropValue("ro.product.cpu.abi"),
                "area_code" to appConfigManager.getPropValue("ro.product.locale")
            )
            uiThread {
                // mtls证书有效期
                val ss: Array<String>? = GardeRexX509PrivateCA.mtlsValidity()
                // The two dates are added only when exactly two values come back; otherwise the
                // map carries no not_before or not_after keys.
                if (ss != null && ss.size == 2) {
                    map["not_before"] = ss[0]
                    map["not_after"] = ss[1]
                }
                // Both calls receive the same mutable map, basic first.
                postBasicStatistics(map)
                postExtraStatistics(map)
            }
        }
    }

    internal fun postBasicStatistics(map: HashMap<String, String>) {
    }

    private fun postUpdatedStatistics(map: HashMap<String, String>) {
    }

    internal fun postExtraStatistics(map: HashMap<String, String>) {
    }

    private fun postDailyStatistics(map: HashMap<String, String>) {
    }

    @SuppressLint("CheckResult")
    fun postStatistics() {
    }
}
