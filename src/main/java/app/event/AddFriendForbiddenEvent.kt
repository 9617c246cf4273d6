package app.event

/**
 * Adding a friend was refused; tips is the text to show, the default one when empty.
 */
class AddFriendForbiddenEvent(val tips: String = "", val twoBtn: Boolean = false)
