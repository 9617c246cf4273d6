/*
 * Lazily built singleton that holds in-memory fraud tip data and can blank the copy stored for the
 * current user.
 */
package ak.im.sdk.manager

import ak.im.module.SystemFraudTipData

import android.annotation.SuppressLint

class SystemTipManger private constructor() {
    var tipsData: SystemFraudTipData? = null

    @SuppressLint("CheckResult")
    fun querySystemFraudTip() {
    }

    fun clearData() {
        // The key includes the username, so only the current account's stored entry is blanked;
        // tipsData is left as is.
        AppConfigManager.getInstance()
            .getMMKV().putString(
                "FRAUD:${AppConfigManager.getInstance().getUsername()}", ""
            )
    }

    private object SingletonHolder {
        val INSTANCE = SystemTipManger()
    }

    companion object {
        val instance: SystemTipManger by lazy {
            SingletonHolder.INSTANCE
        }
    }

}
