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

    /** Whether the settings show which server access the app uses: in debug builds only. */
    @JvmStatic
    fun canShowAccessInfo(): Boolean = ak.application.AKApplication.isAppDebug()

    /** Whether the account settings offer blocking users and the app lock. */
    fun supportAccountBlock(): Boolean = true

    /** What the about screen offers: upgrades, the desktop download and the hotline. */
    @JvmField
    val appConfiguration = AboutConfiguration()

    /** What the about screen offers, from the server's settings. */
    class AboutConfiguration {
        /** Whether the app upgrades itself from the server (not through a store). */
        fun canInAppUpgrade(): Boolean = true

        /** The page to download the desktop client from. */
        fun downloadDesktopPage(): String = AppConfigManager.getInstance().webPage("download_desktop.html")

        /** The support hotline the server publishes; empty when it publishes none. */
        fun hotline(): String = AppConfigManager.getInstance().getServerSetting("hotline") ?: ""
    }
}
