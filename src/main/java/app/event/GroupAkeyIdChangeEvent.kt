package app.event

/**
 * Asks to set akeyId as the ID of the group groupName.
 */
class GroupAkeyIdChangeEvent(@JvmField val groupName: String, @JvmField val akeyId: String?)
