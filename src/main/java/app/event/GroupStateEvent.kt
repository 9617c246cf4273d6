package app.event

/**
 * The state of the groups changed after connecting.
 */
class GroupStateEvent
