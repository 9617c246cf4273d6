package ak.im.uitls

import ak.im.sdk.manager.AppConfigManager

/**
 * Settings the app is built with.
 */
object AKCAppConfiguration {
    /** Whether offline-message ("bottle") lines go to the log file. */
    @JvmStatic
    var logBn = false

    @JvmStatic
    fun CanLogBn(): Boolean = logBn

    /** The guide to how personal information is protected. */
    @JvmStatic
    fun informationOne(): String = AppConfigManager.getInstance().webPage("information_protection.html")

    /** The list of personal information shared with others. */
    @JvmStatic
    fun informationTwo(): String = AppConfigManager.getInstance().webPage("information_sharing.html")

    /** Key (Base64) of the AES-GCM encryption of the values in report links; set per build. */
    @JvmStatic
    var reportGcmKey = ""

    /** Nonce (Base64) of the AES-GCM encryption of the values in report links; set per build. */
    @JvmStatic
    var reportGcmNonce = ""

    @JvmStatic
    fun ReportGCMKey(): String = reportGcmKey

    @JvmStatic
    fun ReportGCMNonce(): String = reportGcmNonce

    /** Whether the unconfirmed top messages come from the top message provider, not the chat. */
    @JvmStatic
    fun newTopMessageProvider(): Boolean = true
}
