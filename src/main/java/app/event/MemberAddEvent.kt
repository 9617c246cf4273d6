package app.event

/**
 * The result of adding members, with a hint for the screen named by comes.
 */
class MemberAddEvent(
    @get:JvmName("getmAddResult") val mAddResult: String?,
    @get:JvmName("getmResultHintConet") val mResultHintConet: String?,
    val comes: String?,
)
