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

    /** The name of this build's flavour; this build is the standard one. */
    @JvmStatic
    val flavorName: String
        get() = "standard"

    /** Whether this build is the flavour of the name. */
    @JvmStatic
    fun isFlavor(name: String): Boolean = flavorName == name

    /** Whether this build hides remote destruction of messages. */
    @JvmStatic
    fun needHideRemote(): Boolean = false
}
