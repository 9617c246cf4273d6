package app.event

/**
 * Roles changed in the group of full name name.
 */
class GroupNameEvent(val name: String)
