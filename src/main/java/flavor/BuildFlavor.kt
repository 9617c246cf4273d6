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

    /** Whether this build has unstable (server-free, peer-to-peer) chat. */
    private const val HAS_UNSTABLE_CHAT = true

    /** True when this build leaves unstable chat out of its screens. */
    @JvmStatic
    fun CantShowUnstable(): Boolean = !HAS_UNSTABLE_CHAT

}
