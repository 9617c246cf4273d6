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

    /** This configuration, under the names older callers use. */
    @JvmField
    val config: AKCAppConfiguration = this

    @JvmField
    val instance: AKCAppConfiguration = this

    /** Enterprises (by id) whose build hides the features a store review must not see. */
    @JvmStatic
    val putAwayEnterprises: MutableSet<String> = HashSet()

    /** Whether the features a store review must not see are hidden for the enterprise. */
    @JvmStatic
    fun hideForPutAway(enterpriseId: String?): Boolean =
        enterpriseId != null && putAwayEnterprises.contains(enterpriseId)

    /** Whether forwarding that was cut off is offered again when the main screen comes back. */
    @JvmStatic
    fun forwardResume(): Boolean = true

    /** How long after installation the app may ask for a rating, in ms; negative never asks. */
    @JvmStatic
    fun toAutoRateTime(): Long = 7L * 24 * 60 * 60 * 1000

    /** Whether the contacts page asks for the contacts' last-seen times each time it shows. */
    @JvmStatic
    fun contacts_status_refresh(): Boolean = true
}
