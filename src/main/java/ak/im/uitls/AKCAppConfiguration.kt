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
    /** Groups up to this many members keep read receipts. */
    @JvmStatic
    fun supportGroupReceiptMaxSize(): Int = 500

    /** Whether this build has group voice calls. */
    @JvmStatic
    fun canGroupMuc(): Boolean = true

    /** Milliseconds to wait before each message of a forward goes out; 0 sends at once. */
    @JvmStatic
    fun forwardInterval(): Long = 0L

    /** Whether each encrypted group message is decrypted back and compared before it is sent; off in this build. */
    @JvmStatic
    fun MesssageEncryptCheck(): Boolean = false
}
