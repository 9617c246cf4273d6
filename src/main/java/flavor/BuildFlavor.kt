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

    /** The name of this build's flavour. */
    const val FLAVOR = "standard"

    /** Whether this build is the flavour of that name. */
    @JvmStatic
    fun isFlavor(name: String?): Boolean = FLAVOR == name

    /** Whether this build leaves out private (unstable) chats; the standard build has them. */
    @JvmStatic
    fun CantShowUnstable(): Boolean = false
}
