package ak.im.sdk.manager

import ak.db.DataBaseHelper
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import com.asim.protobuf.Garderex

/**
 * The account's security settings on this device: unlocking with the passcode (security code)
 * or biometrics, the privacy switches and the security phone, with the account's own data.
 */
class BiometricSettings private constructor() {
    private var dbHelper: DataBaseHelper? = null

    fun initDbhelper(helper: DataBaseHelper?) {
        dbHelper = helper
    }

    private fun kv() = AppConfigManager.getInstance().getMMKV()

    /** Whether the account has a passcode set (and so is asked for it). */
    val isUserSecurityCodeSwitch: Boolean
        get() = UserManager.getInstance().getPrivateSetting("security_code") == "true"

    /** Whether unlocking by biometrics is on. */
    fun isUseBiometric(): Boolean = UserManager.getInstance().isBiometricEnable

    /** Switches biometric unlocking; with toServer the server keeps the choice too. */
    fun setUserBiometric(enable: Boolean, toServer: Boolean) {
        if (toServer) UserManager.getInstance().setBiometricEnable(enable)
        else kv().putBoolean("biometric_local", enable)
        EventBusUtils.sendEvent(app.event.BiometricEvent())
    }

    /** The days after which an unused account is cancelled; 0 when off. */
    fun getUserAutoCancelTime(): Int = UserManager.getInstance().autoCancelTime()

    /** Keeps one of the privacy switches (such as "sendRecvReadReceipts") on this device. */
    fun setPrivacySwitch(on: Boolean, key: String) {
        kv().putBoolean("privacy_$key", on)
    }

    fun getPrivacySwitch(key: String, def: Boolean): Boolean = kv().getBoolean("privacy_$key", def)

    /** Keeps the phone number that security codes go to. */
    fun setSecurityPhone(phone: String?) {
        kv().putString("security_phone", phone ?: "")
    }

    fun getSecurityPhone(): String = kv().getString("security_phone", "") ?: ""

    /** The account's official post (a Garderex.Level name), as its private settings say. */
    fun getLevel61Suo(): String =
        UserManager.getInstance().getPrivateSetting("level") ?: Garderex.Level.NO_OFFICIAL_POST.name

    companion object {
        private val INSTANCE by lazy { BiometricSettings() }

        @JvmStatic
        fun getInstance(): BiometricSettings = INSTANCE
    }
}
