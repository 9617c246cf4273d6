package app.event

/**
 * Whether members are forbidden to change their group nickname.
 */
class NicknameProhibitEvent(val prohibit: Boolean)
