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

    /** The flavour this build is. */
    const val FLAVOR = "enterprise"

    /** Whether this build has unstable (server-free, peer-to-peer) chat. */
    private const val HAS_UNSTABLE_CHAT = true

    @JvmStatic
    fun isFlavor(name: String?): Boolean = FLAVOR == name

    /** True when this build leaves unstable chat out of its screens. */
    @JvmStatic
    fun CantShowUnstable(): Boolean = !HAS_UNSTABLE_CHAT
}
