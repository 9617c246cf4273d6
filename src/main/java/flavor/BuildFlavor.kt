package flavor

import ak.im.sdk.manager.AppConfigManager

/**
 * What differs between builds of the app.
 */
object BuildFlavor {
    /** The login category that a new installation starts with. */
    @JvmStatic
    val defaultLoginCategory: Int
        get() = 1

    @JvmStatic
    val defaultUserAgreement: String
        get() = AppConfigManager.getInstance().webPage("user_agreement.html")

    @JvmStatic
    val defaultPrivacy: String
        get() = AppConfigManager.getInstance().webPage("privacy.html")

    /** Whether this build hides the actions that destroy messages on others' devices; it shows them. */
    @JvmStatic
    fun needHideRemote(): Boolean = false
}
