package app.event

/**
 * The list of blocked users changed.
 */
class BlockUsersChangedEvent
