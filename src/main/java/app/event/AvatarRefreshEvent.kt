package app.event

/**
 * A group avatar was rebuilt, so it is shown again.
 */
class AvatarRefreshEvent
