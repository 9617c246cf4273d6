package app.redpacket

import ak.im.sdk.manager.AppConfigManager
import android.content.Context
import app.im.ContextBroadcaster

/**
 * Wallet settings of the signed-in user kept on the device: whether a payment password is set.
 */
class SettingsHolder private constructor() {

    companion object {
        private const val PREFS = "wallet_settings"
        private var instance: SettingsHolder? = null

        @JvmStatic
        fun newInstance(): SettingsHolder {
            if (instance == null) {
                instance = SettingsHolder()
            }
            return instance!!
        }
    }

    private fun key(): String = "set_pwd_" + (AppConfigManager.getInstance().username ?: "")

    /** 1 when the user has set a payment password, 0 otherwise. */
    fun isSetPWd(): Int {
        val context = ContextBroadcaster.get() ?: return 0
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key(), 0)
    }

    fun setSetPWd(value: Int) {
        val context = ContextBroadcaster.get() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key(), value).apply()
    }
}
