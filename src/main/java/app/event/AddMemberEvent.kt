package app.event

/**
 * A member was added to the box, so its lists reload.
 */
class AddMemberEvent
