package app.event

/**
 * Whether members may start votes in the group.
 */
class MembersVoteEvent(val allow: Boolean)
