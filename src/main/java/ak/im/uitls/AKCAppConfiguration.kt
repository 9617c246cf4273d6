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

    /** Whether the app may leave the server while in the background (syncing waits until it is back). */
    @JvmStatic
    var leaveInBackground = false

    @JvmStatic
    fun canLeave(): Boolean = leaveInBackground

    /** When (millis) the app last went to the background; 0 before it ever did. */
    @JvmStatic
    var lastLeaveAt = 0L

    /** When the app last went to the background (see [lastLeaveAt]). */
    @JvmStatic
    fun leaveTime(): Long = lastLeaveAt

    /** How long (millis) after the last call message the call's foreground service is kept. */
    @JvmStatic
    fun stopFrontTaskTime(): Long = 2 * 60 * 1000L

    /** Whether test information (such as the keys of uploaded files) is shown; only in debug builds. */
    @JvmStatic
    fun canShowTest(): Boolean = ak.application.AKApplication.isAppDebug()
}
