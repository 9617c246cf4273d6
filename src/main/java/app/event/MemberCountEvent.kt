package app.event

/**
 * The number of members in a group changed.
 */
class MemberCountEvent
